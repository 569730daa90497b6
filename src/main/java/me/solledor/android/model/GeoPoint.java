package me.solledor.android.model;

/**
 * A point drawn over the camera view: its coordinates, its text, and the screen position (x, y)
 * computed for it on each frame.
 */
public class GeoPoint {

    public double latitude;
    public double longitude;
    public String description;
    public float x;
    public float y;

    public GeoPoint(double latitude, double longitude, String description) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }
}
