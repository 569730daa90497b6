/*
 * Gson-mapped advert card as sent by the server. The display flag and position decide whether and
 * where AdvertCards shows it.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AdvertCard {

    @SerializedName("id")
    public int id;

    @SerializedName("created_at")
    public Date createdDate;

    @SerializedName("updated_at")
    public Date updatedDate;

    @SerializedName("position")
    public int position;

    @SerializedName("ad_type")
    public String adType;

    /**
     * A card is only shown when the JSON sets this to true.
     */
    @SerializedName("is_display")
    public boolean isDisplay;

    @SerializedName("name")
    public String name;
}
