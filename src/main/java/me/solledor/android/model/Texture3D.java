/*
 * Holds one 3D texture as Gson reads it: an id, a title, a type, a position and the list of text
 * items under "texture3d_texts". The position fields are primitive doubles, so a reply without
 * them gives 0.0.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a stop's 3D texture ("texture3d"), with its text items; stored as entity.Texture3d.
 */
public class Texture3D {

    /**
     * Public, so it can be read directly as well as through getId; no setter exists for it.
     */
    public String id;
    private String title;
    private String type;
    private double latitude;
    private double longitude;
    /**
     * Null when the reply has no "texture3d_texts" key, not an empty list, so callers must test it
     * before looping.
     */
    @SerializedName("texture3d_texts")
    private List<ContentItem> texture3dTexts;

    public Texture3D() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public List<ContentItem> getTexture3dTexts() {
        return texture3dTexts;
    }

    public void setTexture3dTexts(List<ContentItem> texture3dTexts) {
        this.texture3dTexts = texture3dTexts;
    }
}
