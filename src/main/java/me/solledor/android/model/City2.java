/*
 * Holds one city as read from JSON by Gson, where each @SerializedName maps a JSON key onto a
 * field, plus a distance that is only filled in locally. The natural ordering in compareTo sorts
 * by release date, while DistanceComparator sorts by the distance field. That field stays 0 until
 * calculateDistance is called, so it must be run on every city before sorting by distance. The
 * release helpers parse releasedAt as a yyyy-MM-dd string and fall back to "-" or false when it is
 * missing.
 */
package me.solledor.android.model;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class City2 implements Comparable<City2> {

    private Country country;
    @SerializedName("id")
    private String cityId = "-1";
    @SerializedName(value = "lat")
    private double latitude;
    private String description;
    @SerializedName(value = "name_in_language")
    private String nameInLanguage;
    @SerializedName("total_tours")
    private Integer totalTours;
    private String name;
    @SerializedName(value = "lng")
    private double longitude;
    @SerializedName(value = "image_url")
    private String imageUrl;
    private boolean following;
    @SerializedName(value = "released_at")
    private String releasedAt;
    /**
     * Metres to the last location passed to calculateDistance; 0 until then, so DistanceComparator
     * treats uncomputed cities as nearest.
     */
    private float distance;

    public String getCityId() {
        return cityId;
    }

    public Country getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public float getDistance() {
        return distance;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getNameInLanguage() {
        return nameInLanguage;
    }

    public String getReleasedAt() {
        return releasedAt;
    }

    /**
     * Returns "-" when releasedAt is null or is not a yyyy-MM-dd string, because the exception is
     * only printed and result keeps "-". Otherwise it returns the full month name and four-digit
     * year in the device default locale.
     */
    public String getReleasedDateStr() {
        if (releasedAt == null) return "-";
        String result = "-";
        try {
            Date releasedDate = new SimpleDateFormat("yyyy-MM-dd").parse(releasedAt);
            result = new SimpleDateFormat("MMMM yyyy").format(releasedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getTotalTours() {
        return totalTours == null ? 0 : totalTours;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * Location.distanceTo gives metres as a float; currentLocation must not be null.
     */
    public void calculateDistance(Location currentLocation) {
        distance = currentLocation.distanceTo(getLocation());
    }

    /**
     * Builds a new Location on each call, so callers may change it without touching the city; the
     * provider string is only a label.
     */
    public Location getLocation() {
        Location location = new Location("city_location");
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        return location;
    }

    /**
     * The parsed value is midnight at the start of that day in the default time zone, so a city
     * counts as released from the first instant after that midnight.
     */
    public boolean isReleased() {
        if (releasedAt == null) return false;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        Date startDate = new Date();
        try {
            startDate = sdf.parse(releasedAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDate.compareTo(startDate) > 0;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameInLanguage(String nameInLanguage) {
        this.nameInLanguage = nameInLanguage;
    }

    public void setReleasedAt(String releasedAt) {
        this.releasedAt = releasedAt;
    }

    /**
     * Autoboxed into the Integer field, so after this call getTotalTours no longer sees null.
     */
    public void setTotalTours(int totalTours) {
        this.totalTours = totalTours;
    }

    public static final class DistanceComparator implements Comparator<City2> {

        @Override
        public int compare(City2 o1, City2 o2) {
            // Ascending, so the nearest city comes first; a NaN distance fails both tests and
            // compares equal to everything.
            if (o1.distance > o2.distance) {
                return 1;
            } else if (o1.distance < o2.distance) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int compareTo(City2 o) {
        // yyyy-MM-dd strings sort lexicographically in date order. No release date sorts last.
        if (releasedAt == null) return o.releasedAt == null ? 0 : 1;
        if (o.releasedAt == null) return -1;
        return releasedAt.compareTo(o.releasedAt);
    }
}
