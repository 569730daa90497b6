package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a country: {"id", "name", "image"}, with its tour count when the server sends one.
 */
public class Country {

    private String id;
    private String name;
    private String image;
    @SerializedName("total_tours")
    private int tourCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getTourCount() {
        return tourCount;
    }
}
