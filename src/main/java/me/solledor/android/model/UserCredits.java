/*
 * Gson model of a user's credit record for a city: city id and name, coupon id, credit count,
 * record id and user id.
 */
package me.solledor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserCredits {

    @Expose
    @SerializedName("city_id")
    private String cityId;
    @Expose
    @SerializedName("city_name")
    private String cityName;
    @Expose
    @SerializedName("coupon_id")
    private Integer couponId;
    @Expose
    @SerializedName("credits")
    private Integer credits;
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("user_id")
    private Integer userId;

    public String getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }


    public Integer getCouponId() {
        return couponId;
    }

    public Integer getCredits() {
        return credits;
    }

    public Integer getId() {
        return id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCouponId(Integer couponId) {
        this.couponId = couponId;
    }

    public void setCredits(Integer credits) {
        this.credits = credits;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
