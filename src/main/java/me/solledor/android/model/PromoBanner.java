/*
 * Holds one promotional banner read from JSON, with its texts, three image URLs and an optional
 * link. PositionComparator orders banners for display, lowest position first, and isHasLearnMore
 * decides whether the link may be offered. Because the class is Serializable, an instance can be
 * written with Java serialization; every field is a String or an int, so nothing further has to be
 * serializable.
 */
package me.solledor.android.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

public class PromoBanner implements Serializable {

    @SerializedName("description")
    private String description;
    @SerializedName("id")
    private String id;
    @SerializedName("image_app_url")
    private String imageAppUrl;
    @SerializedName("image_low_quality_url")
    private String imageLowQualityUrl;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("link_text")
    private String linkText;
    @SerializedName("link_url")
    private String linkUrl;
    /**
     * A missing "position" key leaves 0, which sorts before any positive position.
     */
    @SerializedName("position")
    private int position;
    @SerializedName("title")
    private String title;

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImageAppUrl() {
        return imageAppUrl;
    }

    public String getImageLowQualityUrl() {
        return imageLowQualityUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHasLearnMore() {
        // Needs both the label and the URL. TextUtils.isEmpty is true for null and for "", so one
        // blank value hides the link.
        return !TextUtils.isEmpty(linkText) && !TextUtils.isEmpty(linkUrl);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageAppUrl(String imageAppUrl) {
        this.imageAppUrl = imageAppUrl;
    }

    public void setImageLowQualityUrl(String imageLowQualityUrl) {
        this.imageLowQualityUrl = imageLowQualityUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static final class PositionComparator implements Comparator<PromoBanner> {

        @Override
        public int compare(PromoBanner o1, PromoBanner o2) {
            // Gives the same result as Integer.compare on the two positions; ties keep their input
            // order in a stable sort such as Collections.sort.
            if (o1.position > o2.position) {
                return 1;
            } else if (o1.position < o2.position) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
