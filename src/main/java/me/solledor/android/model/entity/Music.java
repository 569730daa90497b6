/*
 * Stores music entries in the music table through ActiveAndroid. They are shaped like Location
 * rows, with position, bearing and trigger radius, and are tied to a route both by the route_id
 * string and by a cascading route foreign key. Route.musics() calls getAllByRouteId.
 */
package me.solledor.android.model.entity;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "music")
public class Music extends Model {

    /**
     * The unique key is location_id, so two music rows with the same location_id cannot coexist;
     * the later save replaces the earlier one.
     */
    @Column(name = "location_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String locationId;

    @Column(name = "route_id")
    public String routeId;

    @Column(name = "location_index")
    public int index;

    @Column(name = "bearing_tolerance")
    public int bearingTolerance;

    @Column(name = "address")
    public String address;

    @Column(name = "location_description")
    public String locationDescription;

    @Column(name = "title")
    public String title;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "bearing")
    public int bearing;

    @Column(name = "gps_trigger_radius")
    public int gpsTriggerRadius;

    @Column(name = "image_url")
    public String imageUrl;

    @Column(name = "created_date")
    public Date createdDate;

    @Column(name = "clip_url")
    public String clipUrl;

    @Column(name = "route", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Route route;

    /**
     * Removes rows by route_id inside a transaction. If the delete throws, the transaction ends
     * without being marked successful and is rolled back.
     */
    public static final void deleteAllByRoute(Route route) {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(Music.class).where("route_id = ?", route.routeId).execute();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Returns the rows unsorted; an unknown route id gives an empty list.
     */
    public static final List<Music> getAllByRouteId(String routeId) {
        return new Select().from(Music.class).where("route_id = ?", routeId).execute();
    }

}
