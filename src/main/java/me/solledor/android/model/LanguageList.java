/*
 * Response body that adds the language array and its total_count on top of BaseResponse.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageList extends BaseResponse {

    private Language2[] languages;

    @SerializedName("total_count")
    private int totalCount;

    /**
     * Returns a fresh ArrayList, so adding or removing items leaves the stored array unchanged,
     * though the Language2 objects are shared.
     */
    public List<Language2> getLanguages() {
        return new ArrayList<>(Arrays.asList(languages));
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setLanguages(Language2[] languages) {
        this.languages = languages;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
