/*
 * Stores tours in the route table via ActiveAndroid, with metadata, rating, pricing, download and
 * playback flags. Related rows are reached two ways: author and city through cascading foreign
 * keys, and locations, music and sections through the route_id string that those classes query.
 * routeId is unique, so saving a known id replaces the stored row. getDownloadedRoutes picks the
 * rows flagged is_full.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "route")
public class Route extends Model {

    /**
     * REPLACE on conflict means a re-saved route overwrites the row holding the same route_id.
     */
    @Column(name = "route_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String routeId;

    @Column(name = "city_id")
    public String cityId;

    @Column(name = "farewell_id")
    public String farewellId;

    @Column(name = "lost_warning_id")
    public String lostWarningId;

    @Column(name = "language_id")
    public String languageId;

    @Column(name = "transport_id")
    public int transportId;

    @Column(name = "transport_name")
    public String transportName;

    @Column(name = "distance")
    public double distance;

    @Column(name = "duration")
    public double duration;

    @Column(name = "zoom_level")
    public double zoomLevel;

    @Column(name = "created_at")
    public Date createdAt;

    @Column(name = "product_id")
    public String productId;

    @Column(name = "title")
    public String title;

    @Column(name = "description")
    public String description;

    @Column(name = "summary")
    public String summary;

    @Column(name = "image_url")
    public String imageUrl;

    @Column(name = "is_full")
    public boolean isFull;

    @Column(name = "latitude")
    public float latitude;

    @Column(name = "longitude")
    public float longitude;

    @Column(name = "speed")
    public float speed;

    @Column(name = "transport_speed")
    public float transportSpeed;

    @Column(name = "rating_average")
    public float ratingAverage;

    @Column(name = "rating_total_point")
    public double ratingTotalPoint;

    @Column(name = "total_number_of_ratings")
    public int totalNumberOfRatings;

    @Column(name = "can_rate")
    public int canRate;

    @Column(name = "rate_value")
    public int rateValue;

    @Column(name = "best_time")
    public String bestTime;

    @Column(name = "places_to_visit")
    public String placesToVisit;

    @Column(name = "landmarks")
    public String landmarks;

    @Column(name = "total_download_size")
    public String totalDownloadSize;

    @Column(name = "is_featured_tour")
    public boolean isFeaturedTour;

    @Column(name = "coordinates")
    public double[][] coordinates;

    @Column(name = "distance_from_user")
    public float distanceFromUser;

    @Column(name = "coming_soon")
    public boolean isComingSoon;

    @Column(name = "lost_warning_sensitivity")
    public float lostWarningSensitivity;

    @Column(name = "indoor")
    public boolean isIndoor;

    @Column(name = "show_next_location_sq")
    public boolean nonSequentialNextLocation;

    @Column(name = "non_sequential_triggering")
    public boolean nonSequentialTriggering;

    @Column(name = "no_play_end_tour")
    public boolean noPlayEndTour;

    @Column(name = "no_play_lost_warning")
    public boolean isNoPlayLostWarning;

    @Column(name = "start_point")
    public String startPoint;

    @Column(name = "route_url")
    public String routeUrl;

    @Column(name = "new_download_method")
    public int newDownloadMethod;

    @Column(name = "price_id")
    public String priceId;

    @Column(name = "price")
    public float price;

    @Column(name = "is_purchased")
    public boolean isPurchased;

    @Column(name = "id_downloaded_preview")
    public boolean isDownloadedPreview;

    /**
     * New Route objects start these at -1 instead of 0, so an unset value is distinct from a
     * stored position of 0.
     */
    @Column(name = "last_location")
    public int lastLocation = -1;

    @Column(name = "last_location_duration")
    public int lastLocationDuration = -1;

    @Column(name = "gps_trigger_radius")
    public int gpsTriggerRadius;

    /**
     * These defaults apply to objects built in code; rows loaded from the table take the stored
     * values.
     */
    @Column(name = "music_type")
    public String musicType = "music";

    @Column(name = "playlist_url")
    public String playlistUrl = "";

    @Column(name = "playlist_songs")
    public String playlistSongs = "";

    /**
     * Foreign keys to the Author and City rows' database ids, declared to cascade deletes and
     * updates from those rows; Author.routes() and City.routes() query them back.
     */
    @Column(name = "author", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Author author;

    @Column(name = "city", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public City city;

    public String precautions;

    @Column(name = "mb_tile")
    public String mbTile;

    public static final List<Route> getAll() {
        return new Select().from(Route.class).execute();
    }

    /**
     * Pages the routes whose city_id matches; for example, limit 10 and offset 20 yield the third
     * page of ten.
     */
    public static final List<Route> getByCity(int cityId, int limit, int offset) {
        return new Select().from(Route.class).where("city_id = ?", cityId).limit(limit).offset(offset).execute();
    }

    /**
     * Queries Location by the route_id string, so it works even if this object was never saved, as
     * long as routeId is set.
     */
    public List<Location> locations() {
        return Location.getAllByRouteId(routeId);
    }

    /**
     * Returns the route with this unique id, or null if it is not stored.
     */
    public static final Route getById(String routeId) {
        return new Select().from(Route.class).where("route_id = ?", routeId).executeSingle();
    }

    public static final int getCount() {
        return new Select().from(Route.class).count();
    }

    /**
     * Returns every route with is_full set, with no paging.
     */
    public static final List<Route> getDownloadedRoutes() {
        return new Select().from(Route.class).where("is_full = ?", Boolean.TRUE).execute();
    }

    /**
     * Like locations(), this method and sections() look up child rows by the route_id string
     * rather than by this row's database id.
     */
    public List<Music> musics() {
        return Music.getAllByRouteId(routeId);
    }

    public List<Section> sections() {
        return Section.getAllByRouteId(routeId);
    }

}
