/*
 * Map display settings read from JSON: logo, lost-warning sensitivity, name, speed and zoom level,
 * plus an id. Each has a plain getter and setter.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class MapSettings {
   /**
    * Has no SerializedName, so the JSON key must match the field name.
    */
   private int id;
   @SerializedName("logo")
   private int logo;
   @SerializedName("lost_warning_sensitivity")
   private float lostWarningSensitivity;
   @SerializedName("name")
   private String name;
   @SerializedName("speed")
   private float speed;
   @SerializedName("zoom_level")
   private double zoomLevel;

   public int getId() {
      return id;
   }

   public int getLogo() {
      return logo;
   }

   public float getLostWarningSensitivity() {
      return lostWarningSensitivity;
   }

   public String getName() {
      // Returns an empty string in place of null, so callers can use the result in text or length
      // checks directly.
      if (name == null) {
         return "";
      }
      return name;
   }

   public float getSpeed() {
      return speed;
   }

   public double getZoomLevel() {
      return zoomLevel;
   }

   public void setId(int id) {
      this.id = id;
   }

   public void setLogo(int logo) {
      this.logo = logo;
   }

   public void setLostWarningSensitivity(float lostWarningSensitivity) {
      this.lostWarningSensitivity = lostWarningSensitivity;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setSpeed(float speed) {
      this.speed = speed;
   }

   public void setZoomLevel(double zoomLevel) {
      this.zoomLevel = zoomLevel;
   }
}
