/*
 * Model of one stop of a tour as Gson reads it: place and trigger settings, an audio clip, media
 * flags, images, and section and label data. Several getters turn a null field into a default
 * ("0", "", 0.0, "voice_auto", "no_detected"), so callers of those getters never see null. The two
 * image-path methods look in the FileUtils2 download folder for a saved copy of the image and fall
 * back to the remote URL. LightLocation and SectionLabel build on the protected fields, and the
 * copy constructor shares arrays, lists and nested objects with its source.
 */
package me.solledor.android.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import app.util.FileUtils2;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TourLocation {

    protected String id, title, description;
    @SerializedName("created_at")
    protected Date createdAt;
    protected String[] categories;
    @SerializedName("clip")
    protected String clipUrl;
    protected String[] tags;
    protected int index;
    @SerializedName("directions")
    protected String directions;
    @SerializedName("walking_time")
    protected double walkingTime;
    @SerializedName("walking_distance")
    protected double walkingDistance;
    @SerializedName("gps_trigger_radius")
    protected int gpsTriggerRadius;
    protected double latitude, longitude;
    protected int playStatus;
    @SerializedName("clip_md_5")
    protected String clipMD5;
    @SerializedName("bearing")
    protected int bearing;
    @SerializedName("bearing_tolerance")
    protected int bearingTolerance;
    @SerializedName("image")
    protected String imageUrl;
    @SerializedName("has_360_video")
    protected boolean has360Video;
    @SerializedName("has_3d_animation")
    protected boolean has3dAnimation;
    @SerializedName("animation_object_sfb")
    protected String animationObjectSfb;
    @SerializedName("video360")
    protected String video360;
    @SerializedName("animation_object_type")
    protected String animationObjectType;
    @SerializedName("texture3d")
    protected Texture3D texture3d;
    /**
     * Boxed so that a missing key stays null; getDistanceNext reads null as 0.
     */
    @SerializedName("distance_next")
    protected Double distanceNext;
    /**
     * Set through setDistanceToUser and starts at 0.
     */
    private double distanceToUser;
    private double[][] next_coordinates;
    @SerializedName("street_address")
    protected String streetAddress;
    @SerializedName("section_id")
    protected String sectionId;
    /**
     * These initial values (strict mode off, speed 10000) remain whenever the JSON lacks the keys,
     * because Gson builds the object through the no-argument constructor, so the initializers run.
     */
    private @SerializedName("strict_mode")
    boolean strictMode = false;
    private @SerializedName("strict_mode_speed")
    int strictModeSpeed = 10000;
    @SerializedName("location_type")
    protected String locationType;
    private @SerializedName("indoor_tour_label")
    IndoorTourLabelModel indoorTourLabel;
    private @SerializedName("is_show_action_button")
    boolean isShowActionButton;
    /**
     * Has no key annotation, starts false and is changed through setFirstManual.
     */
    private boolean isFirstManual = false;
    private @SerializedName("image_md5")
    String imageMd5;
    @SerializedName("images")
    protected List<TourImage> images;

    /**
     * Gson uses this constructor, which is what lets the field initializers above take effect.
     */
    public TourLocation() {
    }

    /**
     * Values for playStatus, from 0 (not yet played) to 4 (fully played); setPlayStatus accepts
     * any int.
     */
    public static final int STATUS_NOT_YET_PLAYED = 0, STATUS_PLAYING = 1, STATUS_PLAYED = 2, STATUS_HALF_PLAYED = 3, STATUS_FULL_PLAYED = 4;

    /**
     * Builds a new android Location with provider name "mapLocation" and only latitude and
     * longitude set; each call returns a fresh object, so changing it does not affect this
     * location.
     */
    public Location getMapLocation() {
        Location location = new Location("mapLocation");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public double getDistanceToUser() {
        return distanceToUser;
    }

    /**
     * A null section id reads as "".
     */
    public String getSectionId() {
        return sectionId == null ? "" : sectionId;
    }

    /**
     * A null distanceNext becomes 0.0: the conditional promotes the int 0 and the Double to
     * double, then boxes the result again.
     */
    public Double getDistanceNext() {
        return distanceNext == null ? 0 : distanceNext;
    }

    public void setDistanceNext(Double distanceNext) {
        this.distanceNext = distanceNext;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public Texture3D getTexture3d() {
        return texture3d;
    }

    public void setTexture3d(Texture3D texture3d) {
        this.texture3d = texture3d;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAnimationObjectSfb() {
        return animationObjectSfb;
    }

    public boolean isHas360Video() {
        return has360Video;
    }

    public boolean isHas3dAnimation() {
        return has3dAnimation;
    }

    public String getVideo360() {
        return video360;
    }

    public String[] getCategories() {
        return categories;
    }

    public String getClipUrl() {
        return clipUrl;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A null id reads as "0".
     */
    public String getId() {
        return id == null ? "0" : id;
    }

    public int getIndex() {
        return index;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getPlayStatus() {
        return playStatus;
    }

    public String[] getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public double getWalkingDistance() {
        return walkingDistance;
    }

    public int getBearing() {
        return bearing;
    }

    public int getBearingTolerance() {
        return bearingTolerance;
    }

    public String getClipMD5() {
        return clipMD5;
    }

    public double getWalkingTime() {
        return walkingTime;
    }

    /**
     * A null directions text reads as "".
     */
    public String getDirections() {
        return directions == null ? "" : directions;
    }

    public int getGpsTriggerRadius() {
        return gpsTriggerRadius;
    }

    public String getAnimationObjectType() {
        // Reads as "no_detected" when no animation type was set.
        return animationObjectType == null ? "no_detected" : animationObjectType;
    }

    /**
     * Looks for a local copy of the first image, first under the name FileUtils2.buildFileName
     * makes from its id and url, then under the name taken from its url; it returns the absolute
     * path of the first that exists as a file, otherwise that image's url. With a null or empty
     * images list, it returns imageUrl as is and does not look on disk.
     */
    public String getImageThumbnailUrl(Context context, String locationFolder) {
        if (images!=null&&!images.isEmpty()) {
            String dir = FileUtils2.getDownloadDir(context, locationFolder);
            String fileName = FileUtils2.buildFileName(images.get(0).getId(), images.get(0).getUrl());
            String fileNameMD5 = FileUtils2.getFileNameFromUrl(images.get(0).getUrl());
            File f = new File(dir, fileName);
            File f2 = new File(dir, fileNameMD5);
            if (f.isFile()) {
                return f.getAbsolutePath();
            } else if (f2.isFile()) {
                return f2.getAbsolutePath();
            }
            return images.get(0).getUrl();
        }else return imageUrl;
    }

    /**
     * Uses the same lookup as getImageThumbnailUrl for the first image; without images, it also
     * checks local copies of imageUrl, named first from this location's id and imageUrl and then
     * from imageUrl alone, and returns imageUrl when neither file exists.
     */
    public String getImagePathSection(Context context, String locationFolder) {
        if (images!=null&&!images.isEmpty()) {
            String dir = FileUtils2.getDownloadDir(context, locationFolder);
            String fileName = FileUtils2.buildFileName(images.get(0).getId(), images.get(0).getUrl());
            String fileNameMD5 = FileUtils2.getFileNameFromUrl(images.get(0).getUrl());
            File f = new File(dir, fileName);
            File f2 = new File(dir, fileNameMD5);
            if (f.isFile()) {
                return f.getAbsolutePath();
            } else if (f2.isFile()) {
                return f2.getAbsolutePath();
            }
            return images.get(0).getUrl();
        }else{
            String dir = FileUtils2.getDownloadDir(context, locationFolder);
            String fileName = FileUtils2.buildFileName(id, imageUrl);
            File f = new File(dir, fileName);
            if (f.isFile()) {
                return f.getAbsolutePath();
            } else {
                String fileNameMD5 = FileUtils2.getFileNameFromUrl(imageUrl);
                File f2 = new File(dir, fileNameMD5);
                if (f2.isFile()) {
                    return f2.getAbsolutePath();
                }
            }
            return imageUrl;
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public double[][] getNextCoordinates() {
        return next_coordinates;
    }

    public boolean getStrictMode() {
        return strictMode;
    }

    public int getStrictModeSpeed() {
        return strictModeSpeed;
    }

    public String getLocationType() {
        // A missing location type counts as "voice_auto", so isAutoLocation is true both for that
        // value and for null.
        return locationType == null ? "voice_auto" : locationType;
    }

    /**
     * Returns "" when there is no label or its name is null or empty, since TextUtils.isEmpty
     * covers both cases.
     */
    public String getIndoorTourLabelValue() {
        if (indoorTourLabel != null && !TextUtils.isEmpty(indoorTourLabel.getName())) {
            return indoorTourLabel.getName();
        } else {
            return "";
        }
    }

    public boolean isFirstManual() {
        return isFirstManual;
    }

    public boolean isShowActionButton() {
        return isShowActionButton;
    }

    public IndoorTourLabelModel getIndoorTourLabel() {
        return indoorTourLabel;
    }

    public String getImageMd5() {
        return imageMd5;
    }

    /**
     * Compares against the defaulted value from getLocationType, so it never throws on a null
     * type.
     */
    public boolean isAutoLocation() {
        return getLocationType().equals("voice_auto");
    }

    public void setAnimationObjectSfb(String animationObjectSfb) {
        this.animationObjectSfb = animationObjectSfb;
    }

    public void setAnimationObjectType(String animationObjectType) {
        this.animationObjectType = animationObjectType;
    }

    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public void setBearingTolerance(int bearingTolerance) {
        this.bearingTolerance = bearingTolerance;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public void setClipMD5(String clipMD5) {
        this.clipMD5 = clipMD5;
    }

    public void setClipUrl(String clipUrl) {
        this.clipUrl = clipUrl;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public void setDistanceToUser(double distanceToUser) {
        this.distanceToUser = distanceToUser;
    }

    public void setFirstManual(boolean firstManual) {
        isFirstManual = firstManual;
    }

    public void setGpsTriggerRadius(int gpsTriggerRadius) {
        this.gpsTriggerRadius = gpsTriggerRadius;
    }

    public void setHas360Video(boolean has360Video) {
        this.has360Video = has360Video;
    }

    public void setHas3dAnimation(boolean has3dAnimation) {
        this.has3dAnimation = has3dAnimation;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIndoorTourLabel(IndoorTourLabelModel indoorTourLabel) {
        this.indoorTourLabel = indoorTourLabel;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNextCoordinates(double[][] next_coordinates) {
        this.next_coordinates = next_coordinates;
    }

    public void setPlayStatus(int playStatus) {
        this.playStatus = playStatus;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public void setShowActionButton(boolean showActionButton) {
        isShowActionButton = showActionButton;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public void setStrictModeSpeed(int strictModeSpeed) {
        this.strictModeSpeed = strictModeSpeed;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideo360(String video360) {
        this.video360 = video360;
    }

    public void setWalkingDistance(double walkingDistance) {
        this.walkingDistance = walkingDistance;
    }

    public void setWalkingTime(double walkingTime) {
        this.walkingTime = walkingTime;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }


    public List<TourImage> getImages() {
        return images;
    }

    public void setImages(List<TourImage> images) {
        this.images = images;
    }

    /**
     * Shallow copy: categories, tags, images, next_coordinates, texture3d and indoorTourLabel stay
     * shared with r. imageMd5, isFirstManual and distanceToUser are not copied.
     */
    public TourLocation(TourLocation r){
        // Each field is copied by hand; a field added to the class needs a line here, or copies
        // keep its default.
        id = r.id;
        title=r.title;
        createdAt= r.createdAt;
        description = r.description;
        categories = r.categories;
        clipUrl = r.clipUrl;
        tags = r.tags;
        index = r.index;
        directions = r.directions;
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
        has360Video = r.has360Video;
        has3dAnimation = r.has3dAnimation;
        animationObjectSfb = r.animationObjectSfb;
        video360=r.video360;
        animationObjectType = r.animationObjectType;
        texture3d = r.texture3d;
        distanceNext = r.distanceNext;
        next_coordinates = r.next_coordinates;
        streetAddress = r.streetAddress;
        sectionId = r.sectionId;
        indoorTourLabel = r.indoorTourLabel;
        isShowActionButton = r.isShowActionButton;
        images = r.images;
        strictMode = r.strictMode;
        strictModeSpeed = r.strictModeSpeed;
        locationType = r.locationType;
    }

    /**
     * Prints arrays with Arrays.toString so their items show; distanceToUser, next_coordinates,
     * the strict-mode fields, locationType, isFirstManual, imageMd5 and images are left out.
     */
    @Override
    public String toString() {
        return "JsonLocation{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", createdAt=" + createdAt +
                ", description='" + description + '\'' +
                ", categories=" + Arrays.toString(categories) +
                ", clipUrl='" + clipUrl + '\'' +
                ", tags=" + Arrays.toString(tags) +
                ", index=" + index +
                ", directions='" + directions + '\'' +
                ", walkingTime=" + walkingTime +
                ", walkingDistance=" + walkingDistance +
                ", gpsTriggerRadius=" + gpsTriggerRadius +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", playStatus=" + playStatus +
                ", clipMD5=" + clipMD5 +
                ", bearing=" + bearing +
                ", bearingTolerance=" + bearingTolerance +
                ", has360Video=" + has360Video +
                ", has3dAnimation=" + has3dAnimation +
                ", animationObjectSfb=" + animationObjectSfb +
                ", video360=" + video360 +
                ", imageUrl=" + imageUrl +
                ", animationObjectType=" + animationObjectType +
                ", texture3d=" + texture3d +
                ", distanceNext=" + distanceNext +
                ", streetAddress=" + streetAddress +
                ", sectionId=" + sectionId +
                ", indoorTourLabel=" + indoorTourLabel +
                ", isShowActionButton=" + isShowActionButton +
                '}';
    }
}
