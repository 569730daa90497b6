/*
 * Gson-mapped record of one content entry: each field is filled from the JSON key named in its
 * annotation, and the getters and setters read and write the fields as they are, with no defaults
 * or checks.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class ContentItem {

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    private String title;

    @SerializedName("texture3d_id")
    private String texture3dId;

    @SerializedName("description")
    private String description;

    @SerializedName("index")
    private String index;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("link")
    private String link;


    /**
     * Empty constructor that gives Gson an instance to fill; every field starts null.
     */
    public ContentItem(){

    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getIndex() {
        return index;
    }

    public String getLink() {
        return link;
    }

    public String getTexture3dId() {
        return texture3dId;
    }

    public String getTitle() {
        return title;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTexture3dId(String texture3dId) {
        this.texture3dId = texture3dId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Copies id, title, texture3dId, description and link from r, while index and createdAt stay
     * null in the copy; all fields are immutable Strings, so the copy shares no mutable state with
     * r.
     */
    public ContentItem(ContentItem r) {
        id = r.id;
        title=r.title;
        texture3dId= r.texture3dId;
        description = r.description;
        link = r.link;
    }
}
