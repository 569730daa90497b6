/*
 * Profile of a guide: id, name, bio, image URL, follow state, route ids and route objects, cities,
 * route counts and a category type. Every field is plain state with a getter and setter. Arrays
 * are stored and returned as the same objects, so changes made through one reference show in the
 * guide.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class Guide {
   /**
    * Category codes meant for the type field, 0 to 9. setType accepts any int.
    */
   public static final int HISTORY = 0;
   public static final int DRAMA = 1;
   public static final int PERSONAL = 2;
   public static final int ART = 3;
   public static final int SIGHTSEEING = 4;
   public static final int NATURE = 5;
   public static final int MUSIC = 6;
   public static final int FOOD_DRINK = 7;
   public static final int POLITIC = 8;
   public static final int PHOTOGRAPHY = 9;

   private String bio;
   private City2[] cities;
   private String id;
   private String imageUrl;
   private String name;
   /**
    * Gson fills this from the following key. isFollowing and setFollowing are its accessors.
    */
   @SerializedName("following")
   private boolean isFollowing;
   /**
    * Kept separately from routes, and nothing here keeps the two arrays in step.
    */
   @SerializedName("route_ids")
   private int[] routeIds;
   private Tour[] routes;
   private int routeNumber;
   private int routeNew;
   /**
    * Neither constructor sets this, so it stays 0, the same value as HISTORY, until setType is
    * called.
    */
   private int type;

    /**
     * Leaves objects null and numbers 0 for Gson or the setters to fill.
     */
    public Guide() {

    }

    /**
     * Sets every field except type. The parameter order differs from the field order: imageURL
     * comes fourth and cities comes after routes.
     */
    public Guide(String id, String name, String bio, String imageURL, boolean isfollowing,
                 int[] routeIds,
                 Tour[] routes, City2[] cities, int routeNumber, int routeNew) {
        this.id = id;
        this.name = name;
        this.bio = bio;
        this.imageUrl = imageURL;
        this.isFollowing = isfollowing;
        this.routeIds = routeIds;
        this.routes = routes;
        this.cities = cities;
        this.routeNumber = routeNumber;
        this.routeNew = routeNew;
    }

    public String getBio() {
        return bio;
    }

    public City2[] getCities() {
        return cities;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public int[] getRouteIds() {
        return routeIds;
    }

    public int getRouteNew() {
        return routeNew;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public Tour[] getRoutes() {
        return routes;
    }

    public int getType() {
        return type;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setCities(City2[] cities) {
        this.cities = cities;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRouteIds(int[] routeIds) {
        this.routeIds = routeIds;
    }

    public void setRouteNew(int routeNew) {
        this.routeNew = routeNew;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setRoutes(Tour[] routes) {
        this.routes = routes;
    }

    public void setType(int type) {
        this.type = type;
    }
}
