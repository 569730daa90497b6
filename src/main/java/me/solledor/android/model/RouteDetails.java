/*
 * Response body for one route: the Tour itself plus its languages, restricted credits and coupon
 * type. route and couponType have no setters, so only deserialization fills them.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RouteDetails extends BaseResponse {

    @SerializedName("route_languages")
    protected List<Language2> languages;
    @SerializedName("restrict_credit")
    protected List<UserCredits> restrictCredits;
    private Tour route;
    @SerializedName("coupon_type")
    private String couponType;

    public String getCouponType() {
        return couponType;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object; it is
     * null when nothing set it.
     */
    public List<Language2> getLanguages() {
        return languages;
    }

    public List<UserCredits> getRestrictCredits() {
        return restrictCredits;
    }

    public Tour getRoute() {
        return route;
    }

    public void setLanguages(List<Language2> languages) {
        this.languages = languages;
    }

    public void setRestrictCredits(List<UserCredits> restrictCredits) {
        this.restrictCredits = restrictCredits;
    }
}
