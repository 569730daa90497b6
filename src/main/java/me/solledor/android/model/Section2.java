/*
 * Holds one indoor route chapter as Gson reads it: its name, texts, image, owning route, order,
 * label text and colour, and a count of its locations, each with a getter and a setter. Nothing
 * here checks or converts the values.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a chapter of an indoor route ("sections" in the route detail); stored as
 * entity.Section. duration is null when the server sends none.
 */
public class Section2 {

    private String id;
    private String name;
    private String description;
    private String directions;
    /**
     * A boxed Double so that a missing or null "duration" stays null, where a double would read as
     * 0.0; a caller must test getDuration for null before unboxing it.
     */
    private Double duration;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("route_id")
    private String routeId;
    /**
     * Read as text from "index"; nothing here turns it into a number.
     */
    private String index;
    @SerializedName("label_text")
    private String labelText;
    /**
     * The colour code exactly as sent; its format is not checked here.
     */
    @SerializedName("label_colour_code")
    private String labelColourCode;
    /**
     * A primitive int, so a reply without "location_count" leaves it at 0, not null.
     */
    @SerializedName("location_count")
    private int locationCount;

    /**
     * Gson calls this no-argument constructor and then sets the fields directly, so the fields
     * need no setters for parsing.
     */
    public Section2() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public String getLabelColourCode() {
        return labelColourCode;
    }

    public void setLabelColourCode(String labelColourCode) {
        this.labelColourCode = labelColourCode;
    }

    public int getLocationCount() {
        return locationCount;
    }

    public void setLocationCount(int locationCount) {
        this.locationCount = locationCount;
    }
}
