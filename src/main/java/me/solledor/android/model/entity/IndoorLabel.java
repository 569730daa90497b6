/*
 * Stores indoor labels through ActiveAndroid; with no @Table annotation, the table takes the class
 * name. Rows link to a location by the location_id string and can be paged, or looked up by label
 * id or location id.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.util.List;

public class IndoorLabel extends Model {

    @Column(name = "indoor_label_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String id;

    @Column(name = "location_id")
    public String locationId;

    @Column(name = "name")
    public String name;

    public static final List<IndoorLabel> getAll(int limit, int offset) {
        return new Select().from(IndoorLabel.class).limit(limit).offset(offset).execute();
    }

    public static final IndoorLabel getById(String id) {
        return new Select().from(IndoorLabel.class).where("indoor_label_id = ?", id).executeSingle();
    }

    /**
     * Returns only the first label for that location, or null.
     */
    public static final IndoorLabel getByLocationId(String locationId) {
        return new Select().from(IndoorLabel.class).where("location_id = ?", locationId).executeSingle();
    }

}
