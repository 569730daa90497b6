/*
 * Response body for promo banners, adding the banner array and a total_count value to the shared
 * BaseResponse status fields.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BannersResponse extends BaseResponse {
    private static final String TAG = "SolleDor." + BannersResponse.class.getSimpleName();
    private PromoBanner[] banners;
    @SerializedName("total_count")
    private int totalCount;

    public List<PromoBanner> getBanners() {
        // Returns a new modifiable list on each call, so callers may change it without touching
        // the array. A missing banners array makes this throw.
        return new ArrayList<>(Arrays.asList(banners));
    }

    /**
     * Reads this class's totalCount ("total_count"), which hides the inherited one.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
