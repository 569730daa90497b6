package me.solledor.android.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BannersResponse extends BaseResponse {
    private static final String TAG = "SolleDor." + BannersResponse.class.getSimpleName();
    private PromoBanner[] banners;

    /**
     * New list on each call. Throws if banners was never set.
     */
    public List<PromoBanner> getBanners() {
        return new ArrayList<>(Arrays.asList(banners));
    }

    /**
     * Reads the totalCount inherited from BaseResponse.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
