/*
 * Stores images of locations through ActiveAndroid, in a table named after the class since no
 * @Table is given. Each row points at a location by its location_id string and carries a position
 * used for ordering.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.util.List;

public class LocationImage extends Model {

    @Column(name = "location_image_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String imageId;

    @Column(name = "url")
    public String url;

    @Column(name = "thumb_url")
    public String thumbUrl;

    @Column(name = "location_id")
    public String locationId;

    @Column(name = "position")
    public int position;

    public static final List<LocationImage> getAll(int limit, int offset) {
        return new Select().from(LocationImage.class).limit(limit).offset(offset).execute();
    }

    /**
     * Sorted ascending by position, so a location's images come back in position order; an unknown
     * id gives an empty list.
     */
    public static List<LocationImage> getAllByLocationId(String locationId) {
        return new Select().from(LocationImage.class).where("location_id = ?", locationId).orderBy("position").execute();
    }

    public static final LocationImage getById(String imageId) {
        return new Select().from(LocationImage.class).where("location_image_id = ?", imageId).executeSingle();
    }

}
