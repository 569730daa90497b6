/*
 * Holds one tour's data, which Gson fills from JSON through the @SerializedName keys and which
 * Android passes between components as a Parcelable. The parcel constructor and writeToParcel must
 * stay in the same field order. calculateDistance stores the user's distance in curDistance. The
 * comparators, getDistanceCategory and getDistanceFeaturedTour then read that value, so it must
 * run before any of them. getIndoorLocations builds a flat list of section and location labels
 * from sections and locations and caches it in indoorLocations. Many getters replace a null field
 * with a default.
 */
package me.solledor.android.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.util.Analytics;
import app.util.AnalyticsTracker;
import app.util.AppPrefs;
import app.util.BranchEvents;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Tour implements Parcelable {

    public final static int FREE = 0;
    public final static int PRICE = 1;

    public final static int WALK = 0;
    public final static int BICYCLE = 1;
    public final static int CAR = 2;
    public final static int BOAT = 3;

    public final static int HISTORY = 0;
    public final static int DRAMA = 1;
    public final static int PERSONAL = 2;
    public final static int ART = 3;
    public final static int SIGHTSEEING = 4;
    public final static int NATURE = 5;
    public final static int MUSIC = 6;
    public final static int FOOD_DRINK = 7;
    public final static int POLITIC = 8;
    public final static int PHOTOGRAPHY = 9;

    public final static int DOWNLOAD = 2;
    public final static int START = 3;
    public final static int REDEEM = 4;

    private boolean isPinnedSection;
    /**
     * Cache filled by getIndoorLocations. The parcel does not carry it, and the copy constructor
     * does not copy it, so each new instance rebuilds it.
     */
    private List<SectionLabel> indoorLocations;
    @SerializedName("non_sequential_triggering") private boolean nonSequentialTriggering;
    @SerializedName("show_next_location_sq") private boolean nonSequentialNextLocation;
    @SerializedName("can_rate") private int canRate;
    @SerializedName("rating_total_point") private double ratingTotalPoint;
    @SerializedName("gps_trigger_radius") private int gpsTriggerRadius;
    @SerializedName("bayes_average") private double bayesAverage;
    @SerializedName("is_best_listening_at_home") private boolean isBestListeningAtHome;
    private int state;
    private int typeOfVehicle;
    private  int[] typeOfTheme;
    /**
     * These are boxed so that Gson can leave them null. Read them through isWishListed and
     * getNewDownloadMethod, which map null to false.
     */
    private Boolean bookmarked = false, isNewDownloadMethod = false;
    private int languageOrder;
    private boolean isClosetTour;
    /**
     * -1 is the starting value for both lastLocation and lastLocationDuration. Both travel through
     * the parcel but are not copied by the copy constructor.
     */
    private int lastLocation = -1;
    private int lastLocationDuration = -1;
    /**
     * Distance from the user in kilometres, written by calculateDistance. It can be negative when
     * the user is inside the first location's trigger radius.
     */
    private double curDistance;
    private String musicType = "music";
    /**
     * A default playlist value. Gson builds tours through the no-arg constructor, so this
     * initializer stays in place whenever the JSON omits the key.
     */
    @SerializedName("playlist_url") private String playlistUrl = "spotify:playlist:37i9dQZEVXbMDoHDwVN2tF";
    @SerializedName("playlist_songs") private String playlistSongs = "";
    private boolean isFollow;
    /**
     * -1 means not computed yet. getTotalDistance replaces it with a sum in metres and keeps that
     * value from then on.
     */
    private double totalDistanceRoute = -1;
    private float speed;

    /**
     * Orders tours by ascending curDistance, nearest first. Run calculateDistance on every tour
     * before sorting, or they keep whatever curDistance they were built with.
     */
    public final static class DistanceComparator implements Comparator<Tour> {
        @Override
        public int compare(Tour t1, Tour t2) {
            // Comparing with > and < avoids turning a double difference into an int. A NaN on
            // either side falls through to 0.
            if (t1.curDistance > t2.curDistance) {
                return 1;
            } else if (t1.curDistance < t2.curDistance) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * The comparisons are reversed, so the highest bayesAverage sorts first.
     */
    public static final class BayesAverageComparator implements Comparator<Tour> {
        @Override
        public int compare(Tour t1, Tour t2) {
            if (t1.bayesAverage < t2.bayesAverage) {
                return 1;
            } else if (t1.bayesAverage > t2.bayesAverage) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Gson uses this constructor, so field initializers such as lastLocation = -1, musicType and
     * the playlist defaults stay in place for any key the JSON leaves out.
     */
    public Tour() {
    }

    /**
     * Fields missing from this parameter list keep their initializers, for example
     * totalDistanceRoute = -1 and gpsTriggerRadius = 0. The two Boolean parameters for
     * non-sequential behaviour unbox into boolean fields, so passing null throws
     * NullPointerException.
     */
    public Tour(String id, Date createdAt, String description, double distance, double duration, String imageUrl,
                double[][] coordinates, String landmarks, boolean isPurchased, float distanceFromUser,
                String routeUrl, String title, int totalNumberOfRatings, float latitude, float longitude,
                String summary, String totalDownloadSize, String startPoint, String bestTime, String precautions,
                String placesToVisit, String mbtile, String mbtileMD5, float ratingAverage, City2 city,
                UserProfile2 author,
                TourLocation[] locations, PriceTier priceTier, float price, boolean isPinnedSection,
                float speed, int canRate, boolean isFeaturedTour, int state, int typeOfVehicle, int[] typeOfTheme,
                boolean bookmarked, double curDistance, boolean isIndoor, boolean isComingSoon, String releaseDate,
                MapSettings transport, Language2 language,
                boolean noPlayEndTour, Boolean nonSequentialTriggering, FarewellAudio2 farewellAudio,
                LightLocation[] musics, Boolean nonSequentialNextLocation, LostWarning2 lostWarning,
                boolean noPlayLostWarning, double ratingTotalPoint) {
        super();
        this.id = id;
        this.createdAt = createdAt;
        this.description = description;
        this.distance = distance;
        this.duration = duration;
        this.imageUrl = imageUrl;
        this.coordinates = coordinates;
        this.landmarks = landmarks;
        this.isPurchased = isPurchased;
        this.distanceFromUser = distanceFromUser;
        this.routeUrl = routeUrl;
        this.title = title;
        this.totalNumberOfRatings = totalNumberOfRatings;
        this.latitude = latitude;
        this.longitude = longitude;
        this.summary = summary;
        this.totalDownloadSize = totalDownloadSize;
        this.startPoint = startPoint;
        this.bestTime = bestTime;
        this.precautions = precautions;
        this.placesToVisit = placesToVisit;
        this.mbtile = mbtile;
        this.mbtileMD5 = mbtileMD5;
        this.ratingAverage = ratingAverage;
        this.city = city;
        this.author = author;
        this.locations = locations;
        this.priceTier = priceTier;
        this.price = price;
        this.isPinnedSection = isPinnedSection;
        this.speed = speed;
        this.canRate = canRate;
        this.isFeaturedTour = isFeaturedTour;
        this.state = state;
        this.typeOfVehicle = typeOfVehicle;
        this.typeOfTheme = typeOfTheme;
        this.bookmarked = bookmarked;
        this.curDistance = curDistance;
        this.isIndoor = isIndoor;
        this.isComingSoon = isComingSoon;
        this.releaseDate = releaseDate;
        this.transport = transport;
        this.language = language;
        this.noPlayEndTour = noPlayEndTour;
        this.nonSequentialTriggering = nonSequentialTriggering;
        this.farewellAudio = farewellAudio;
        this.musics = musics;
        this.nonSequentialNextLocation = nonSequentialNextLocation;
        this.lostWarning = lostWarning;
        this.noPlayLostWarning = noPlayLostWarning;
        this.ratingTotalPoint = ratingTotalPoint;
    }

    /**
     * Copies references, not contents. The locations and sections arrays and nested objects are
     * shared with the source tour, so a change through either one, such as getSectionLocations
     * setting section counts, shows in both. Fields not assigned here keep their initializers.
     */
    public Tour(Tour tour) {
        this.id = tour.id;
        this.createdAt = tour.createdAt;
        this.description = tour.description;
        this.distance = tour.distance;
        this.duration = tour.duration;
        this.imageUrl = tour.imageUrl;
        this.coordinates = tour.coordinates;
        this.landmarks = tour.landmarks;
        this.isPurchased = tour.isPurchased;
        this.distanceFromUser = tour.distanceFromUser;
        this.routeUrl = tour.routeUrl;
        this.title = tour.title;
        this.totalNumberOfRatings = tour.totalNumberOfRatings;
        this.latitude = tour.latitude;
        this.longitude = tour.longitude;
        this.summary = tour.summary;
        this.totalDownloadSize = tour.totalDownloadSize;
        this.startPoint = tour.startPoint;
        this.bestTime = tour.bestTime;
        this.precautions = tour.precautions;
        this.placesToVisit = tour.placesToVisit;
        this.mbtile = tour.mbtile;
        this.ratingAverage = tour.ratingAverage;
        this.city = tour.city;
        this.author = tour.author;
        this.locations = tour.locations;
        this.priceTier = tour.priceTier;
        this.speed = tour.speed;
        this.mbtileMD5 = tour.mbtileMD5;
        this.canRate = tour.canRate;
        this.isFeaturedTour = tour.isFeaturedTour;
        this.isIndoor = tour.isIndoor;
        this.isComingSoon = tour.isComingSoon;
        this.releaseDate = tour.releaseDate;
        this.transport = tour.transport;
        this.language = tour.language;
        this.noPlayEndTour = tour.noPlayEndTour;
        this.nonSequentialTriggering = tour.nonSequentialTriggering;
        this.farewellAudio = tour.farewellAudio;
        this.musics = tour.musics;
        this.nonSequentialNextLocation = tour.nonSequentialNextLocation;
        this.lostWarning = tour.lostWarning;
        this.noPlayLostWarning = tour.noPlayLostWarning;
        this.ratingTotalPoint = tour.ratingTotalPoint;
        this.isNoRoute = tour.isNoRoute;
        this.bookmarked = tour.bookmarked;
        this.rateValue = tour.rateValue;
        this.isNewDownloadMethod = tour.isNewDownloadMethod;
        this.sections = tour.sections;
        this.musicType = tour.musicType;
        this.playlistUrl = tour.playlistUrl;
        this.playlistSongs = tour.playlistSongs;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a value on one side only shifts every later read onto the wrong bytes. Object and array
     * fields such as locations, sections, city, priceTier and language are not in this stream, so
     * on a rebuilt tour their getters return the empty fallbacks.
     */
    protected Tour(@NonNull Parcel in) {
        id = in.readString();
        description = in.readString();
        distance = in.readDouble();
        duration = in.readDouble();
        imageUrl = in.readString();
        landmarks = in.readString();
        // Booleans travel as one byte each: 1 for true, 0 for false, decoded here as "not zero".
        isPurchased = in.readByte() != 0;
        distanceFromUser = in.readFloat();
        routeUrl = in.readString();
        title = in.readString();
        totalNumberOfRatings = in.readInt();
        latitude = in.readFloat();
        longitude = in.readFloat();
        summary = in.readString();
        totalDownloadSize = in.readString();
        startPoint = in.readString();
        bestTime = in.readString();
        precautions = in.readString();
        placesToVisit = in.readString();
        mbtile = in.readString();
        mbtileMD5 = in.readString();
        ratingAverage = in.readFloat();
        price = in.readFloat();
        isPinnedSection = in.readByte() != 0;
        speed = in.readFloat();
        nonSequentialTriggering = in.readByte() != 0;
        nonSequentialNextLocation = in.readByte() != 0;
        canRate = in.readInt();
        isFeaturedTour = in.readByte() != 0;
        isIndoor = in.readByte() != 0;
        isComingSoon = in.readByte() != 0;
        releaseDate = in.readString();
        noPlayEndTour = in.readByte() != 0;
        noPlayLostWarning = in.readByte() != 0;
        ratingTotalPoint = in.readDouble();
        gpsTriggerRadius = in.readInt();
        bayesAverage = in.readDouble();
        isBestListeningAtHome = in.readByte() != 0;
        state = in.readInt();
        typeOfVehicle = in.readInt();
        // createIntArray is paired with writeIntArray, which records the length first, so a null
        // typeOfTheme comes back as null.
        typeOfTheme = in.createIntArray();
        bookmarked = in.readByte() != 0;
        languageOrder = in.readInt();
        isClosetTour = in.readByte() != 0;
        lastLocation = in.readInt();
        lastLocationDuration = in.readInt();
        curDistance = in.readDouble();
        totalDistanceRoute = in.readDouble();
        isNoRoute = in.readByte() != 0;
        rateValue = in.readInt();
        isNewDownloadMethod = in.readByte() != 0;
        musicType = in.readString();
        playlistUrl = in.readString();
        playlistSongs = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any change here needs the matching change in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeDouble(distance);
        dest.writeDouble(duration);
        dest.writeString(imageUrl);
        dest.writeString(landmarks);
        dest.writeByte((byte) (isPurchased ? 1 : 0));
        dest.writeFloat(distanceFromUser);
        dest.writeString(routeUrl);
        dest.writeString(title);
        dest.writeInt(totalNumberOfRatings);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeString(summary);
        dest.writeString(totalDownloadSize);
        dest.writeString(startPoint);
        dest.writeString(bestTime);
        dest.writeString(precautions);
        dest.writeString(placesToVisit);
        dest.writeString(mbtile);
        dest.writeString(mbtileMD5);
        dest.writeFloat(ratingAverage);
        dest.writeFloat(price);
        dest.writeByte((byte) (isPinnedSection ? 1 : 0));
        dest.writeFloat(speed);
        dest.writeByte((byte) (nonSequentialTriggering ? 1 : 0));
        dest.writeByte((byte) (nonSequentialNextLocation ? 1 : 0));
        dest.writeInt(canRate);
        dest.writeByte((byte) (isFeaturedTour ? 1 : 0));
        dest.writeByte((byte) (isIndoor ? 1 : 0));
        dest.writeByte((byte) (isComingSoon ? 1 : 0));
        dest.writeString(releaseDate);
        dest.writeByte((byte) (noPlayEndTour ? 1 : 0));
        dest.writeByte((byte) (noPlayLostWarning ? 1 : 0));
        dest.writeDouble(ratingTotalPoint);
        dest.writeInt(gpsTriggerRadius);
        dest.writeDouble(bayesAverage);
        dest.writeByte((byte) (isBestListeningAtHome ? 1 : 0));
        dest.writeInt(state);
        dest.writeInt(typeOfVehicle);
        dest.writeIntArray(typeOfTheme);
        // Writing Boolean.TRUE.equals turns a null bookmarked into 0 instead of failing on
        // unboxing.
        dest.writeByte((byte) (Boolean.TRUE.equals(bookmarked) ? 1 : 0));
        dest.writeInt(languageOrder);
        dest.writeByte((byte) (isClosetTour ? 1 : 0));
        dest.writeInt(lastLocation);
        dest.writeInt(lastLocationDuration);
        dest.writeDouble(curDistance);
        dest.writeDouble(totalDistanceRoute);
        // These go through the null-safe getters, so a null isNoRoute, rateValue or
        // isNewDownloadMethod is written as false or 0 and comes back non-null.
        dest.writeByte((byte) (isNoRoute() ? 1 : 0));
        dest.writeInt(getRateValue());
        dest.writeByte((byte) (getNewDownloadMethod() ? 1 : 0));
        dest.writeString(musicType);
        dest.writeString(playlistUrl);
        dest.writeString(playlistSongs);
    }

    public boolean isClosetTour() {
        return isClosetTour;
    }

    public void setClosetTour(boolean closetTour) {
        isClosetTour = closetTour;
    }

    public boolean isNonSequentialTriggering() {
        return nonSequentialTriggering;
    }

    public void setNonSequentialTriggering(boolean nonSequentialTriggering) {
        this.nonSequentialTriggering = nonSequentialTriggering;
    }

    /**
     * bookmarked is a Boolean that may be null. Comparing against TRUE returns false in that case
     * instead of throwing.
     */
    public boolean isWishListed() {
        return Boolean.TRUE.equals(bookmarked);
    }

    /**
     * A null from JSON reads as false, so callers can unbox the result directly.
     */
    public Boolean getNewDownloadMethod() {
        return isNewDownloadMethod == null ? false : isNewDownloadMethod;
    }

    public void setNewDownloadMethod(Boolean newDownloadMethod) {
        this.isNewDownloadMethod = newDownloadMethod;
    }

    public boolean isBestListeningAtHome() {
        return isBestListeningAtHome;
    }

    public double getBayesAverage() {
        return bayesAverage;
    }

    public void setBayesAverage(double bayesAverage) {
        this.bayesAverage = bayesAverage;
    }

    public void setBestListeningAtHome(boolean bestListeningAtHome) {
        isBestListeningAtHome = bestListeningAtHome;
    }

    public int getGpsTriggerRadius() {
        return gpsTriggerRadius;
    }

    public void setGpsTriggerRadius(int gpsTriggerRadius) {
        this.gpsTriggerRadius = gpsTriggerRadius;
    }

    public void setWishListed(boolean wishListed) {
        this.bookmarked = wishListed;
    }

    /**
     * Events are logged only when the tour is being added, and they describe the tour argument,
     * not this instance. Clearing the flag logs nothing; both cases then set bookmarked.
     */
    public void setWishListed(Context context, boolean wishListed, Tour tour) {
        if (wishListed) {
            BranchEvents.logAddToWishlist(context, tour);
            Analytics.INSTANCE.trackPurchase(tour);
            AnalyticsTracker.logAddToWishlist(tour);
        }

        this.bookmarked = wishListed;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Formats createdAt as abbreviated month and year in the default locale. Any exception from
     * formatting is swallowed and leaves the empty string.
     */
    public String getCreatedDateStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
        String date = "";
        try {
            date = sdf.format(createdAt);
        } catch (Exception e) {
        }

        return date;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public double[][] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double[][] coordinates) {
        this.coordinates = coordinates;
    }

    public String getLandmarks() {
        return landmarks;
    }

    public void setLandmarks(String landmarks) {
        this.landmarks = landmarks;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public void setFollow(boolean follow) {
        isFollow = follow;
    }

    public void setPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    public float getDistanceFromUser() {
        return distanceFromUser;
    }

    public void setDistanceFromUser(float distanceFromUser) {
        this.distanceFromUser = distanceFromUser;
    }

    public String getRouteUrl() {
        return routeUrl;
    }

    public void setRouteUrl(String routeUrl) {
        this.routeUrl = routeUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getTotalNumberOfRatings() {
        return totalNumberOfRatings;
    }

    public void setTotalNumberOfRatings(int totalNumberOfRatings) {
        this.totalNumberOfRatings = totalNumberOfRatings;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    /**
     * Position built from the tour's own latitude and longitude, for tours with no locations. The
     * provider string is only a label on the Location object.
     */
    private Location getLocation() {
        Location location = new Location("route_location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Builds a display string for the distance from lastLocation to the tour's starting point,
     * minus the trigger radius. The unit comes from AppPrefs: exactly "km" (ignoring case) gives
     * metres or kilometres, and any other unit gives yards or miles. Example: 2500 m to the first
     * location with a 100 m radius gives 2400; in km that is 2.4, formatted with %.0f as " 2km".
     * In miles it is 2400 / 1609.34 ≈ 1.49, formatted as " 1mi".
     */
    @SuppressLint("DefaultLocale")
    public String caculateDistance(Location lastLocation) {

        String distance = "";
        double distanceDouble = 0;
        double distanceDoubleMiles = 0;
        double distanceDoubleYD = 0;

        String format_meter;
        String format_km;
        String format_mile;
        String format_yard;


        String unit = AppPrefs.getUnit();

        // For this language code the suffixes are Arabic unit words. The number still comes first
        // and each string keeps its leading space.
        if (AppPrefs.getUserLanguageCode().equalsIgnoreCase("ar-001")) {
            format_meter = " %.0fم";
            format_km = " %.0fكم";
            format_yard = " %.0fيارد";
            format_mile = " %.0fميل";
        } else {
            format_meter = " %.0fm";
            format_km = " %.0fkm";
            format_yard = " %.0fyd";
            format_mile = " %.0fmi";
        }


        // With no locations, the start is the tour's own latitude and longitude, and the
        // tour-level gpsTriggerRadius is subtracted.
        if (getLocations().size() == 0) {
            Location firstLocation = new Location("firstLocation");
            firstLocation.setLatitude(getLatitude());
            firstLocation.setLongitude(getLongitude());

            // Subtracting the radius measures to the edge of the trigger circle, not to its
            // centre. Inside the circle the result is negative.
            distanceDouble = firstLocation.distanceTo(lastLocation) - gpsTriggerRadius;
            distanceDoubleMiles = (distanceDouble / 1609.34);
            distanceDoubleYD = (distanceDouble / (0.9144));

            if (unit.equalsIgnoreCase("km")) {
                // Below 1 km the value is shown in metres. From 1000 m up it is divided by 1000
                // and shown in kilometres.
                if (distanceDouble / 1000 < 1) {
                    // Negative values are clamped to 0 before formatting. A user inside the radius
                    // therefore sees " 0m", or " 0yd" on the miles side.
                    distance = String.format(format_meter, distanceDouble > 0 ? distanceDouble : 0);
                } else {
                    distance = String.format(format_km, (distanceDouble / 1000) > 0 ? (distanceDouble / 1000) : 0);
                }
            } else if (distanceDoubleMiles < 1) {
                distance = String.format(format_yard, distanceDoubleYD > 0 ? distanceDoubleYD : 0);
            } else {
                distance = String.format(format_mile, distanceDoubleMiles > 0 ? distanceDoubleMiles : 0);
            }

        } else {
            // With locations, the first one in array order is the start, and its own trigger
            // radius is subtracted, not the tour-level radius.
            TourLocation firstLocation1 = getLocations().get(0);
            Location firstLocation = new Location("firstLocation");
            firstLocation.setLatitude(firstLocation1.getLatitude());
            firstLocation.setLongitude(firstLocation1.getLongitude());

            distanceDouble = firstLocation.distanceTo(lastLocation) - firstLocation1.getGpsTriggerRadius();
            distanceDoubleMiles = (distanceDouble / 1609.34);
            distanceDoubleYD = (distanceDouble / (0.9144));
            if (unit.equalsIgnoreCase("km")) {
                if (distanceDouble / 1000 < 1) {
                    distance = String.format(format_meter, distanceDouble > 0 ? distanceDouble : 0);
                } else {
                    distance = String.format(format_km, (distanceDouble / 1000) > 0 ? (distanceDouble / 1000) : 0);
                }
            } else if (distanceDoubleMiles < 1) {
                distance = String.format(format_yard, distanceDoubleYD > 0 ? distanceDoubleYD : 0);
            } else {
                distance = String.format(format_mile, distanceDoubleMiles > 0 ? distanceDoubleMiles : 0);
            }
        }

        return distance;
    }

    /**
     * Stores in curDistance the kilometres from myloction to the first location, minus that
     * location's trigger radius. Without locations it uses the tour's own position and subtracts
     * nothing. There is no clamping, so the value can be negative. Example: 1500 m with a 50 m
     * radius stores 1.45.
     */
    public void calculateDistance(Location myloction) {
        if (!getLocations().isEmpty()) {
            TourLocation firstLocation = getLocations().get(0);
            Location locationOfTour = new Location("firstLocation");
            locationOfTour.setLatitude(firstLocation.getLatitude());
            locationOfTour.setLongitude(firstLocation.getLongitude());

            // distanceTo returns metres as a float, so dividing by 1000f converts to kilometres.
            curDistance = (locationOfTour.distanceTo(myloction) - firstLocation.getGpsTriggerRadius()) / 1000f;
        } else {
            curDistance = myloction.distanceTo(getLocation()) / 1000f;
        }
    }

    /**
     * Route length in metres, summed leg by leg between consecutive locations and cached in
     * totalDistanceRoute. With null or no locations it returns the stored value unchanged, which
     * is -1 unless set another way. With exactly one location it also stays -1.
     */
    public double getTotalDistance() {
        if (locations == null || locations.length == 0) {
            return totalDistanceRoute;
        }

        // Computed only while the cached value is negative. setLocations does not reset it, so a
        // value summed earlier is returned even after the locations change.
        if (totalDistanceRoute < 0 && locations.length > 1) {
            totalDistanceRoute = 0;
            // Each leg is the straight-line distance between neighbours. For locations A, B and C
            // the total is AB plus BC, in metres.
            for (int i = 0; i < locations.length - 1; i++) {
                Location prev = locations[i].getMapLocation();
                Location cur = locations[i + 1].getMapLocation();
                totalDistanceRoute += prev.distanceTo(cur);
            }
        }

        return totalDistanceRoute;
    }

    /**
     * Rounded display text of the tour length, treating distance as metres. Under 1 km, or under 1
     * mile, it applies SolleDorUtils.roundToNearest500 to metres or yards; from there up it
     * applies roundToHalf to km or miles. The formats use %d, so the (int) cast drops any fraction
     * the rounding leaves.
     */
    public String convertedDistance() {
        String distance = "";
        double distanceDouble = 0;
        double distanceDoubleMiles = 0;
        double distanceDoubleYD = 0;

        String format_meter;
        String format_km;
        String format_mile;
        String format_yard;


        String unit = AppPrefs.getUnit();

        if (AppPrefs.getUserLanguageCode().equalsIgnoreCase("ar-001")) {
            format_meter = " %dم";
            format_km = " %dكم";
            format_yard = " %dيارد";
            format_mile = " %dميل";
        } else {
            format_meter = " %dm";
            format_km = " %dkm";
            format_yard = " %dyd";
            format_mile = " %dmi";
        }

        // Here the stored distance is read as metres, not the user distance in curDistance.
        distanceDouble = getDistance();

        distanceDoubleMiles = (distanceDouble / 1609.34);
        distanceDoubleYD = (distanceDouble / (0.9144));
        // Unit selection matches caculateDistance. Example: 1200 m with a miles unit is 1200 /
        // 1609.34 ≈ 0.75 mi, which is under 1. It therefore goes to yards: 1200 / 0.9144 ≈ 1312,
        // which is then passed to roundToNearest500.
        if (unit.equalsIgnoreCase("km")) {
            if (distanceDouble / 1000 < 1) {
                // The (int) cast is required because the format uses %d. Passing a double to %d
                // throws IllegalFormatConversionException.
                distance = String.format(format_meter, (int) SolleDorUtils.roundToNearest500(distanceDouble));
            } else {
                distance = String.format(format_km, (int) SolleDorUtils.roundToHalf(distanceDouble / 1000));
            }
        } else if (distanceDoubleMiles < 1) {
            distance = String.format(format_yard, (int) SolleDorUtils.roundToNearest500(distanceDoubleYD));
        } else {
            distance = String.format(format_mile, (int) SolleDorUtils.roundToHalf(distanceDoubleMiles));
        }

        return distance;
    }

    /**
     * Formats a short distance given in metres, never switching to km or miles. With an Arabic
     * user language the unit word comes before the number. Example: 100 m with a non-km unit is
     * 100 / 0.9144 ≈ 109.4, giving "109yd".
     */
    public static String convertedDistance(float distance) {
        String distanceText;
        String format_meter;
        String format_yard;

        String unit = AppPrefs.getUnit();
        if (AppPrefs.getUserLanguageCode().equalsIgnoreCase("ar-001")) {
            format_meter = "م%.0f";
            format_yard = "يارد%.0f";
        } else {
            format_meter = "%.0fm";
            format_yard = "%.0fyd";
        }

        if (unit.equalsIgnoreCase("km")) {
            distanceText = String.format(format_meter, distance);
        } else {
            // 0.9144 m per yard. A float divided by a double gives a double, which %.0f rounds to
            // whole yards.
            distanceText = String.format(format_yard, distance / 0.9144);
        }
        return distanceText;
    }

    /**
     * Groups curDistance into distance bands for display. The value is converted to miles only
     * when the unit is exactly "miles" (ignoring case); any other unit is treated as km. Example:
     * curDistance 8 km with the miles unit gives 8 / 1.60934 ≈ 4.97. That is above 2 and not above
     * 5, so it falls in the "b" band.
     */
    public String getDistanceCategory() {
        double distance = curDistance;

        if (AppPrefs.getUnit().equalsIgnoreCase("miles")) {
            distance = curDistance / 1.60934;
        }

        // Each upper bound is inclusive, so exactly 2 lands in "a". The leading letters a to f
        // follow the bands, so sorting these strings sorts them by distance.
        if (distance <= 2) {
            return String.format("aTours less than 2%s from here", AppPrefs.getUnit());
        } else if (distance <= 5) {
            return String.format("bTours less than 5%s from here", AppPrefs.getUnit());
        } else if (distance <= 20) {
            return String.format("cTours less than 20%s from here", AppPrefs.getUnit());
        } else if (distance <= 50) {
            return String.format("dTours less than 50%s from here", AppPrefs.getUnit());
        } else if (distance <= 100) {
            return String.format("eTours less than 100%s from here", AppPrefs.getUnit());
        } else {
            return String.format("fTours more than 100%s from here", AppPrefs.getUnit());
        }
    }

    /**
     * The index of a code in this array is its language order. getLanguageOrder gives codes not
     * listed here 100, so they sort after every listed one.
     */
    private static final String languageOrders[] = {"en", "de", "zh-CN", "nl", "fr", "es", "ru-RU", "ar-001", "afr"};

    /**
     * Returns "" for tours that are not featured. Otherwise curDistance, converted to miles when
     * that unit is set, is rounded to the nearest whole number. Example: 3.4 gives "Featured Tour:
     * 3km away" with the km unit.
     */
    public String getDistanceFeaturedTour() {
        double distance = curDistance;

        if (AppPrefs.getUnit().equalsIgnoreCase("miles")) {
            distance = curDistance / 1.60934;
        }

        if (!isFeaturedTour) {
            return "";
        }

        // Math.round on a double returns a long, which %d accepts.
        return String.format("Featured Tour: %d%s away", Math.round(distance), AppPrefs.getUnit());
    }

    /**
     * Recomputes languageOrder on every call from the language code and overwrites whatever
     * setLanguageOrder stored. Example: "fr" is at index 4, so it returns 4; an unlisted code
     * returns 100. It needs a non-null language, because getLanguage().getCode() is called for
     * each entry.
     */
    public Integer getLanguageOrder() {
        languageOrder = 100;
        int number = languageOrders.length;
        for (int i = 0; i < number; i++) {
            String lang = languageOrders[i];
            if (getLanguage().getCode().equals(lang)) {
                languageOrder = i;
            }
        }

        return languageOrder;
    }

    public void setLanguageOrder(int languageOrder) {
        this.languageOrder = languageOrder;
    }

    @SerializedName("total_download_size")
    private String totalDownloadSize;

    @SerializedName("start_point")
    private String startPoint;

    @SerializedName("best_time")
    private String bestTime;

    private String precautions;

    @SerializedName("places_to_visit")
    private String placesToVisit;

    private String mbtile;

    @SerializedName("mbtile_md_5")
    private String mbtileMD5;

    /**
     * Returns "" instead of null, so callers can display or compare it without a null check.
     */
    public String getTotalDownloadSize() {
        return totalDownloadSize == null ? "" : totalDownloadSize;
    }

    public void setTotalDownloadSize(String totalDownloadSize) {
        this.totalDownloadSize = totalDownloadSize;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public String getBestTime() {
        return bestTime;
    }

    public void setBestTime(String bestTime) {
        this.bestTime = bestTime;
    }

    public String getPrecautions() {
        return precautions;
    }

    public void setPrecautions(String precautions) {
        this.precautions = precautions;
    }

    public String getPlacesToVisit() {
        return placesToVisit;
    }

    public void setPlacesToVisit(String placesToVisit) {
        this.placesToVisit = placesToVisit;
    }

    public String getMbtile() {
        return mbtile;
    }

    public void setMbtile(String mbtile) {
        this.mbtile = mbtile;
    }

    public String getMbtileMD5() {
        return mbtileMD5;
    }

    public void setMbtileMD5(String mbtileMD5) {
        this.mbtileMD5 = mbtileMD5;
    }

    public float getRatingAverage() {
        return ratingAverage;
    }

    public void setRatingAverage(float ratingAverage) {
        this.ratingAverage = ratingAverage;
    }

    /**
     * A missing city gives a fresh, unstored City2 on each call. Changes made to that object are
     * therefore lost.
     */
    public City2 getCity() {
        if (city == null) {
            return new City2();
        } else {
            return city;
        }
    }

    public void setCity(City2 city) {
        this.city = city;
    }

    public UserProfile2 getAuthor() {
        return author;
    }

    public void setAuthor(UserProfile2 author) {
        this.author = author;
    }

    public void setLocations(TourLocation[] locations) {
        this.locations = locations;
    }

    /**
     * Returns a new ArrayList on every call. Adding or removing items does not change the tour's
     * array, but the TourLocation elements are shared. Null gives an empty list.
     */
    public List<TourLocation> getLocations() {
        if (locations == null) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(Arrays.asList(locations));
        }
    }

    public PriceTier getPriceTier() {
        // a missing tier is replaced by an empty one without storing it
        PriceTier priceTier = this.priceTier;
        if (priceTier == null) {
            priceTier = new PriceTier();
            priceTier.setProductId("");
            priceTier.setPriceTierId("");
        }
        return priceTier;
    }

    /**
     * Free only when the product id is exactly "000". getPriceTier substitutes an empty id when no
     * tier is set, and an empty id counts as not free.
     */
    public boolean isFree() {
        if (getPriceTier() == null) {
            return false;
        }

        if (TextUtils.isEmpty(getPriceTier().getProductId())) {
            return false;
        }

        return getPriceTier().getProductId().equals("000");
    }

    public void setPriceTier(PriceTier price_tier) {
        this.priceTier = price_tier;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public boolean isPinnedSection() {
        return isPinnedSection;
    }

    public void setPinnedSection(boolean pinnedSection) {
        isPinnedSection = pinnedSection;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setCanRate(int canRate) {
        this.canRate = canRate;
    }

    public int getCanRate() {
        return canRate;
    }

    public boolean isFeaturedTour() {
        return isFeaturedTour;
    }

    public void setIsFeaturedTour(boolean featuredTour) {
        isFeaturedTour = featuredTour;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getTypeOfVehicle() {
        return typeOfVehicle;
    }

    public void setTypeOfVehicle(int typeOfVehicle) {
        this.typeOfVehicle = typeOfVehicle;
    }

    public int[] getTypeOfTheme() {
        return typeOfTheme;
    }

    public void setTypeOfTheme(int[] typeOfTheme) {
        this.typeOfTheme = typeOfTheme;
    }

    @Override
    public String toString() {
        return "JsonRoute{" +
                "id='" + id + '\'' +
                ", createdAt=" + createdAt +
                ", distance=" + distance +
                ", duration=" + duration +
                ", imageUrl='" + imageUrl + '\'' +
                ", isPurchased=" + isPurchased +
                ", distanceFromUser=" + distanceFromUser +
                ", routeUrl='" + routeUrl + '\'' +
                ", title='" + title + '\'' +
                ", totalNumberOfRatings=" + totalNumberOfRatings +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", totalDownloadSize='" + totalDownloadSize + '\'' +
                ", mbtile='" + mbtile + '\'' +
                ", mbtileMD5='" + mbtileMD5 + '\'' +
                ", ratingAverage=" + ratingAverage +
                ", priceTier=" + priceTier +
                ", price=" + price +
                ", isPinnedSection=" + isPinnedSection +
                ", speed=" + speed +
                ", canRate=" + canRate +
                ", isFeaturedTour=" + isFeaturedTour +
                ", isIndoor=" + isIndoor +
                ", isComingSoon=" + isComingSoon +
                ", releaseDate='" + releaseDate + '\'' +
                ", curDistance=" + curDistance +
                ", nonSequentialNextLocation=" + nonSequentialNextLocation +
                ", totalRatingPoints=" + ratingTotalPoint +
                ", isBestListeningAtHome=" + isBestListeningAtHome +
                ", isNoRoute=" + isNoRoute +
                ", rateValue=" + rateValue +
                ", isNewDownloadMethod=" + isNewDownloadMethod +
                ", musicType=" + musicType +
                ", playlistUrl=" + playlistUrl +
                ", playlistSongs=" + playlistSongs +
                '}';
    }

    /**
     * Android uses this to rebuild tours through the Parcel constructor, including arrays of
     * tours.
     */
    public static final Creator<Tour> CREATOR = new Creator<Tour>() {
        @Override
        public Tour createFromParcel(Parcel source) {
            return new Tour(source);
        }

        @Override
        public Tour[] newArray(int size) {
            return new Tour[size];
        }
    };

    public boolean isNoPlayEndTour() {
        return noPlayEndTour;
    }

    public void setNoPlayEndTour(boolean noPlayEndTour) {
        this.noPlayEndTour = noPlayEndTour;
    }

    public boolean isNoPlayLostWarning() {
        return noPlayLostWarning;
    }

    public void setNoPlayLostWarning(boolean noPlayLostWarning) {
        this.noPlayLostWarning = noPlayLostWarning;
    }

    public FarewellAudio2 getFarewellAudio() {
        return farewellAudio;
    }

    public void setFarewellAudio(FarewellAudio2 farewellAudio) {
        this.farewellAudio = farewellAudio;
    }

    public LostWarning2 getLostWarning() {
        return lostWarning;
    }

    public void setLostWarning(LostWarning2 lostWarning) {
        this.lostWarning = lostWarning;
    }

    public int getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(int lastLocation) {
        this.lastLocation = lastLocation;
    }

    public int getLastLocationDuration() {
        return lastLocationDuration;
    }

    public void setLastLocationDuration(int lastLocationDuration) {
        this.lastLocationDuration = lastLocationDuration;
    }

    /**
     * The answer comes from TourRepository by tour id, not from any field here, so it reflects
     * storage at the moment of the call.
     */
    public boolean isDownloaded() {
        return TourRepository.isRouteFull(this.getId());
    }

    /**
     * True when currentTour is the same tour by id. A null currentTour means nothing is
     * downloading, so the result is false.
     */
    public boolean isDownloading(Tour currentTour) {
        if (null == currentTour) {
            return false;
        }
        return getId().equals(currentTour.getId());
    }

    /**
     * Metres walked from the first location up to the one at the 1-based position, summing the
     * legs between consecutive locations. Example: position 3 adds legs 0 to 1 and 1 to 2.
     * Position 1 or less adds nothing. A position above the number of locations also returns 0, as
     * does a null array.
     */
    public double getDistancePassed(int position) {
        double distance = 0;
        if (locations == null) {
            return distance;
        }
        if (position <= locations.length) {
            for (int i = 0; i < position - 1; i++) {
                TourLocation current = locations[i];
                TourLocation next = locations[i + 1];
                distance += current.getMapLocation().distanceTo(next.getMapLocation());
            }

            return distance;
        } else {
            return distance;
        }
    }

    public double getRatingTotalPoint() {
        return ratingTotalPoint;
    }

    public void setRatingTotalPoint(double ratingTotalPoint) {
        this.ratingTotalPoint = ratingTotalPoint;
    }

    /**
     * Turns the stored "yyyy-MM-dd" release date into abbreviated month and year, using
     * default-locale month names. A null or unparsable value is caught and yields the empty
     * string. The raw string is available only through the field and the parcel.
     */
    public String getReleaseDate() {
        String inputPattern = "yyyy-MM-dd";
        String outputPattern = "MMM yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        Date date = null;

        try {
            // SimpleDateFormat.parse throws NullPointerException on a null string, which is why
            // that exception is caught alongside ParseException.
            date = inputFormat.parse(releaseDate);
        } catch (ParseException | NullPointerException e) {
        }

        String parseDate = "";
        if(date == null){
            return parseDate;
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        try {
            parseDate = outputFormat.format(date);
        } catch (Exception ignored) {
        }

        return parseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * Stores on each section, through setLocationCount, how many locations carry that section's
     * id. Nothing is returned. The sections are shared with any copies made by the copy
     * constructor, so the counts are visible there too. Each section id must be non-null, because
     * equals is called on it.
     */
    public void getSectionLocations() {
        if (locations == null) {
            return;
        }

        if (sections != null && sections.length > 0) {
            List<Section2> sectionList = Arrays.asList(getSections());

            for (int i = 0; i < sectionList.size(); i++) {
                Section2 section = sectionList.get(i);
                int count = 0;
                for (int j = 0; j < getLocations().size(); j++) {
                    TourLocation tourLocation = getLocations().get(j);
                    if (section.getId().equals(tourLocation.getSectionId())) {
                        count++;
                    }
                }

                section.setLocationCount(count);
            }
        }
    }

    /**
     * Returns one past the index of the last label in getIndoorLocations whose sectionId equals
     * id, or 0 when none matches. Example: with two sections S1 and S2, S1 with two locations, the
     * list starts chapter S1, location, location, duration S1, chapter S2. The last S1 match is
     * the duration label at index 3, so it returns 4, the index of S2's chapter label.
     */
    public int getNextSectionPos(String id) {
        List<SectionLabel> labels = getIndoorLocations();
        int pos = -1;
        for (int i = 0; i < labels.size(); i++) {
            if (id.equals(labels.get(i).getSectionId())) {
                pos = i;
            }
        }

        return pos + 1;
    }

    /**
     * Builds the flat indoor list once and returns the cached list itself, so callers that modify
     * it change the cache. An empty cache is rebuilt on every call. With null or no locations it
     * returns a new empty list and leaves the cache alone.
     */
    public List<SectionLabel> getIndoorLocations() {
        if (indoorLocations != null && !indoorLocations.isEmpty()) {
            return indoorLocations;
        }

        if (locations == null || locations.length == 0) {
            return new ArrayList<>();
        }

        indoorLocations = new ArrayList<>();
        // With sections, each one adds a chapter label, then its own locations in array order,
        // then a duration label. Locations whose section id matches no section do not appear.
        if (sections != null && sections.length > 0) {
            List<Section2> sectionList = Arrays.asList(getSections());

            for (int i = 0; i < sectionList.size(); i++) {
                Section2 section = sectionList.get(i);
                SectionLabel sectionLabel = convertSectionToIndoorLocation(section);
                indoorLocations.add(sectionLabel);

                // Positions restart at 1 within each section, for example 1, 2, 3 for a section's
                // three locations.
                int pos = 1;
                for (int j = 0; j < getLocations().size(); j++) {
                    TourLocation tourLocation = getLocations().get(j);
                    if (section.getId().equals(tourLocation.getSectionId())) {
                        SectionLabel label = convertLocationToIndoorLocation(tourLocation);
                        label.setPositionOnSection(pos);
                        indoorLocations.add(label);
                        pos++;
                    }
                }

                // There is no duration label after the last section, so that section ends on its
                // final location.
                if (i != sectionList.size() - 1) {
                    SectionLabel sectionLabel2 = convertSectionToIndoorDuration(section);
                    indoorLocations.add(sectionLabel2);
                }
            }
        } else {
            // Without sections the list holds only location labels, in array order, and positions
            // stay unset.
            for (int i = 0; i < getLocations().size(); i++) {
                TourLocation tourLocation = getLocations().get(i);
                SectionLabel label = convertLocationToIndoorLocation(tourLocation);
                indoorLocations.add(label);
            }
        }

        return indoorLocations;
    }

    private SectionLabel convertLocationToIndoorLocation(TourLocation tourLocation) {
        SectionLabel label = new SectionLabel(tourLocation);
        label.setIndoorLocationType(RouteSortType.NORMAL);
        return label;
    }

    /**
     * Chapter labels set both id and sectionId to the section's id. getNextSectionPos matches
     * labels on sectionId.
     */
    private SectionLabel convertSectionToIndoorLocation(Section2 section) {
        SectionLabel label = new SectionLabel();
        label.setId(section.getId());
        label.setIndoorLocationType(RouteSortType.CHAPTER);
        label.setImageUrl(section.getImageUrl());
        label.setDescription(section.getDescription());
        label.setTitle(section.getName());
        label.setSectionId(section.getId());

        return label;
    }

    /**
     * Duration labels carry the section's label text, colour and duration. They take the section
     * id as sectionId but set no id of their own.
     */
    private SectionLabel convertSectionToIndoorDuration(Section2 section) {
        SectionLabel label = new SectionLabel();
        label.setIndoorLocationType(RouteSortType.DURATION);
        label.setSectionId(section.getId());
        label.setLabel(section.getLabelText());
        label.setLabelColor(section.getLabelColourCode());

        // The duration is set only when present, so a null leaves the label's own default
        // untouched.
        if (section.getDuration() != null) {
            label.setDuration(section.getDuration());
        }

        return label;
    }

    @SerializedName("price_tier")
    private PriceTier priceTier;

    @SerializedName("distance_from_user")
    private float distanceFromUser;

    @SerializedName("is_featured_tour")
    private boolean isFeaturedTour;

    @SerializedName("indoor")
    private boolean isIndoor;

    @SerializedName("coming_soon")
    private boolean isComingSoon;

    @SerializedName("release_date")
    private String releaseDate;

    /**
     * Boxed because JSON may omit or null it. Read it through isNoRoute, which treats null as
     * false.
     */
    @SerializedName("is_no_route")
    private Boolean isNoRoute;

    @SerializedName("purchased")
    private boolean isPurchased;

    /**
     * Boxed for the same reason. getRateValue maps null to 0.
     */
    @SerializedName("rate_value")
    private Integer rateValue;

    @SerializedName("id")
    private String id;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("description")
    private String description;

    @SerializedName("distance")
    private double distance;

    @SerializedName("duration")
    private double duration;

    @SerializedName("image")
    private String imageUrl;

    @SerializedName("coordinates")
    private double[][] coordinates;

    @SerializedName("landmarks")
    private String landmarks;

    @SerializedName("route_url")
    private String routeUrl;

    @SerializedName("title")
    private String title;

    @SerializedName("summary")
    private String summary;

    @SerializedName("total_number_of_ratings")
    private int totalNumberOfRatings;

    @SerializedName("latitude")
    private float latitude;

    @SerializedName("longitude")
    private float longitude;

    @SerializedName("rating_average")
    private float ratingAverage;

    @SerializedName("city")
    private City2 city;

    private UserProfile2 author;

    /**
     * Array order is route order. The first element is the starting point for the distance
     * helpers, and consecutive pairs make up the route legs.
     */
    @SerializedName("locations")
    private TourLocation[] locations;

    @SerializedName("sections")
    private Section2[] sections;

    @SerializedName("transport")
    private MapSettings transport;

    @SerializedName("language")
    private Language2 language;

    @SerializedName("no_play_end_tour")
    private boolean noPlayEndTour;

    @SerializedName("farewell_audio")
    private FarewellAudio2 farewellAudio;

    @SerializedName("musics")
    private LightLocation[] musics;

    @SerializedName("lost_warning")
    private LostWarning2 lostWarning;

    @SerializedName("no_play_lost_warning")
    private boolean noPlayLostWarning;

    private float price;

    /**
     * Returns a new list on each call, or an empty one when musics is null. The elements are
     * shared with the array.
     */
    public List<LightLocation> getMusics() {
        if (musics == null) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(Arrays.asList(musics));
        }
    }

    public void setMusics(LightLocation[] listMusic) {
        this.musics = listMusic;
    }

    public int getRateValue() {
        if (rateValue == null) {
            return 0;
        }

        return rateValue;
    }

    public void setRateValue(int rateValue) {
        this.rateValue = rateValue;
    }

    public MapSettings getTransport() {
        return transport;
    }

    public void setTransport(MapSettings transport) {
        this.transport = transport;
    }

    public Language2 getLanguage() {
        return language;
    }

    public void setLanguage(Language2 language) {
        this.language = language;
    }

    public Section2[] getSections() {
        return sections;
    }

    public void setSections(Section2[] sections) {
        this.sections = sections;
    }

    public boolean isNoRoute() {
        if (isNoRoute == null) {
            return false;
        }

        return isNoRoute;
    }

    public void setNoRoute(boolean noRoute) {
        isNoRoute = noRoute;
    }

    /**
     * Gathers image cards: locations first, then sections. A location with a non-empty images list
     * contributes each entry that has a URL, and its single imageUrl is then ignored. Otherwise a
     * non-empty imageUrl adds one card. Section cards follow, passing null for the md5 argument.
     */
    public List<ImageCard> getImages() {
        List<ImageCard> listImageUrl = new ArrayList<>();

        if (locations == null) {
            return listImageUrl;
        }

        for (TourLocation currentLocation : locations) {
            if (currentLocation.getImages() != null && !currentLocation.getImages().isEmpty()) {
                for (int i = 0; i < currentLocation.getImages().size(); i++) {
                    TourImage image = currentLocation.getImages().get(i);
                    // Null entries and entries without a URL are skipped, so the number of cards
                    // can be smaller than the number of images.
                    if (image == null || image.getUrl() == null) {
                        continue;
                    }

                    listImageUrl.add(new ImageCard(currentLocation.getTitle(), image.getUrl(), image.getImageMd5(), image.getId()));
                }
            } else if (currentLocation.getImageUrl() != null && !currentLocation.getImageUrl().isEmpty()) {
                listImageUrl.add(new ImageCard(currentLocation.getTitle(), currentLocation.getImageUrl(), currentLocation.getImageMd5(), currentLocation.getId()));
            }
        }

        if (sections != null && sections.length > 0) {
            for (Section2 section: sections) {
                if (section.getImageUrl() == null || section.getImageUrl().isEmpty()) {
                    continue;
                }
                listImageUrl.add(new ImageCard(section.getName(), section.getImageUrl(), null, section.getId()));
            }
        }

        return listImageUrl;
    }

    /**
     * Each location can add up to two entries: one for a non-empty animation object and one for a
     * non-empty 360 video, both titled with the location's title.
     */
    public List<Object3D> get3DObjects() {
        List<Object3D> listObjectURL = new ArrayList<>();
        if (locations == null) {
            return listObjectURL;
        }
        for (int i = 0; i < locations.length; i++) {
            if (locations[i].getAnimationObjectSfb() != null && !locations[i].getAnimationObjectSfb().isEmpty()) {
                listObjectURL.add(new Object3D(locations[i].getTitle(), locations[i].getAnimationObjectSfb()));
            }

            if (locations[i].getVideo360() != null && !locations[i].getVideo360().isEmpty()) {
                listObjectURL.add(new Object3D(locations[i].getTitle(), locations[i].getVideo360()));
            }

        }

        return listObjectURL;
    }

    public boolean isNonSequentialNextLocation() {
        return nonSequentialNextLocation;
    }

    public void setNonSequentialNextLocation(boolean nonSequentialNextLocation) {
        this.nonSequentialNextLocation = nonSequentialNextLocation;
    }

    public boolean isIndoor() {
        return isIndoor;
    }

    public void setIndoor(boolean indoor) {
        isIndoor = indoor;
    }

    public boolean isComingSoon() {
        return isComingSoon;
    }

    public void setComingSoon(boolean comingSoon) {
        isComingSoon = comingSoon;
    }
    public String getPlaylistSongs() {
        return playlistSongs;
    }

    public void setPlaylistSongs(String playlistSongs) {
        this.playlistSongs = playlistSongs;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }


    /**
     * A null or empty value reads as "music", matching the field's initial value.
     */
    public String getMusicType() {
        return TextUtils.isEmpty(musicType) ? "music" : musicType;
    }

    public void setMusicType(String musicType) {
        this.musicType = musicType;
    }
}
