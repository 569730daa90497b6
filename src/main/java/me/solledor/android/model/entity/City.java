/*
 * Stores cities in the city table through ActiveAndroid, keyed by the unique city_id. Finders
 * return all rows or the row for one id, and routes() returns the Route rows that reference this
 * city.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "city")
public class City extends Model {

    /**
     * Saving a row whose city_id already exists replaces the old row rather than failing.
     */
    @Column(name = "city_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String cityId;

    @Column(name = "image")
    public byte[] image;

    @Column(name = "image_url")
    public String imageUrl;

    @Column(name = "name")
    public String name;

    @Column(name = "name_in_language")
    public String nameInLanguage;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "released_at")
    public String releasedAt;

    @Column(name = "summary")
    public String description;

    public static final List<City> getAll() {
        return new Select().from(City.class).execute();
    }

    public static final City getById(String cityId) {
        return new Select().from(City.class).where("city_id = ?", cityId).executeSingle();
    }

    /**
     * Follows Route's City foreign key, so it depends on this row having been saved first.
     */
    public List<Route> routes() {
        return getMany(Route.class, "City");
    }

}
