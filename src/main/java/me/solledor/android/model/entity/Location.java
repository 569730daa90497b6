/*
 * Stores tour locations in the location table via ActiveAndroid. Each row is tied to its route
 * twice: by the route_id string, which the finder and the delete use, and by the route foreign key
 * declared with cascade. locationId is unique, so saving a known id replaces the row.
 * Route.locations() reaches this class through getAllByRouteId.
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

@Table(name = "location")
public class Location extends Model {

    @Column(name = "location_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String locationId;

    @Column(name = "route_id")
    public String routeId;

    @Column(name = "location_index")
    public int index;

    @Column(name = "bearing_tolerance")
    public int bearingTolerance;

    @Column(name = "location_type")
    public String locationType;

    @Column(name = "address")
    public String address;

    @Column(name = "distance_next")
    public double distanceNext;

    @Column(name = "directions")
    public String directions;

    @Column(name = "title")
    public String title;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "has_360_video")
    public int has360Video;

    @Column(name = "next_coordinates")
    public double[][] nextCoordinates;

    @Column(name = "bearing")
    public int bearing;

    @Column(name = "location_description")
    public String locationDescription;

    @Column(name = "gps_trigger_radius")
    public int gpsTriggerRadius;

    @Column(name = "image_url")
    public String imageUrl;

    @Column(name = "video360")
    public String video360;

    @Column(name = "has_3d_animation")
    public int has3dAnimation;

    @Column(name = "is_show_action_button")
    public int isShowActionButton;

    @Column(name = "created_date")
    public Date createdDate;

    @Column(name = "clip_url")
    public String clipUrl;

    @Column(name = "section_id")
    public String sectionId;

    @Column(name = "animation_object_sfb")
    public String animationObjectSfb;

    @Column(name = "animation_object_type")
    public String animationObjectType;

    /**
     * Foreign key to the owning Route row's database id, declared to cascade deletes and updates
     * from that row.
     */
    @Column(name = "route", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Route route;

    @Column(name = "indoor_label_id")
    public String indoorLabelId;

    @Column(name = "texture3d_id")
    public String texture3dId;

    /**
     * Deletes by the route_id string, not by the foreign key, so a row is removed only if its
     * route_id is set. A null route throws inside the try, and the transaction still ends.
     */
    public static final void deleteAllByRoute(Route route) {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(Location.class).where("route_id = ?", route.routeId).execute();
            // Without this mark, endTransaction rolls the delete back, which is what happens if
            // execute throws.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * No ORDER BY is applied, so the rows are not sorted by index.
     */
    public static final List<Location> getAllByRouteId(String routeId) {
        return new Select().from(Location.class).where("route_id = ?", routeId).execute();
    }

    /**
     * Returns the row for this unique id, or null.
     */
    public static final Location getById(String locationId) {
        return new Select().from(Location.class).where("location_id = ?", locationId).executeSingle();
    }

}
