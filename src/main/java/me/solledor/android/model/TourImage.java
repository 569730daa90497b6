/*
 * Gson model of one image of a tour location: id, full URL, thumbnail URL, position and MD5, each
 * filled from the JSON key in its annotation; TourLocation uses the id and url of its first image
 * to find a downloaded copy.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class TourImage {

    @SerializedName("id")
    private String id;

    @SerializedName("url")
    private String url;

    @SerializedName("thumb_url")
    private String thumbUrl;

    /**
     * Stays 0 when the key is absent from the JSON.
     */
    @SerializedName("position")
    private int position;

    @SerializedName("image_md5")
    private String imageMd5;

    public String getId() {
        return id;
    }

    public String getImageMd5() {
        return imageMd5;
    }

    public int getPosition() {
        return position;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
