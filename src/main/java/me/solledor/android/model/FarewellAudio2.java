/*
 * Holds one audio clip record as Gson reads it from JSON: an id, a title, a description, the
 * clip's URL, its MD5 text and a creation date, with setters for all but the MD5.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Gson model of a route's end-of-tour clip ("farewell_audio" in the route detail); stored as entity.FarewellAudio.
 */
public class FarewellAudio2 {

    private String id;
    private String title;
    private String description;
    /**
     * Gson fills this from either the key "clip" or the key "clip_url", so both reply shapes give
     * a URL here.
     */
    @SerializedName(value = "clip", alternate = {"clip_url"})
    private String clipUrl;
    /**
     * Filled from either "clip_md_5" or "clip_md5".
     */
    @SerializedName(value = "clip_md_5", alternate = {"clip_md5"})
    private String clipMD5;
    /**
     * Parsed by the Gson instance's date handling, so its date format has to match the server's
     * text.
     */
    @SerializedName("created_at")
    private Date createdAt;

    public FarewellAudio2() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClipUrl() {
        return clipUrl;
    }

    public void setClipUrl(String clipUrl) {
        this.clipUrl = clipUrl;
    }

    public String getClipMD5() {
        return clipMD5;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
