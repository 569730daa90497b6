/*
 * TourLocation subtype whose copy constructor takes over only part of the parent's fields.
 */
package me.solledor.android.model;

public class LightLocation extends TourLocation {

    public LightLocation() {

    }


    /**
     * Copies eighteen fields from r, sharing the categories and tags arrays; directions, media
     * flags, texture3d, images and section data keep their defaults, with strictModeSpeed at 10000
     * from the parent initializer.
     */
    public LightLocation(LightLocation r){
        id = r.id;
        title=r.title;
        createdAt= r.createdAt;
        description = r.description;
        categories = r.categories;
        clipUrl = r.clipUrl;
        tags = r.tags;
        index = r.index;
        walkingTime = r.walkingTime;
        walkingDistance = r.walkingDistance;
        gpsTriggerRadius = r.gpsTriggerRadius;
        latitude = r.latitude;
        longitude = r.longitude;
        playStatus = r.playStatus;
        clipMD5 = r.clipMD5;
        bearing = r.bearing;
        bearingTolerance = r.bearingTolerance;
        imageUrl = r.imageUrl;
    }
}
