/*
 * Stores the sections a route is split into, in the section table via ActiveAndroid, linked to a
 * route by the route_id string. Route.sections() reads them through getAllByRouteId, and
 * deleteAllByRoute removes them in one transaction.
 */
package me.solledor.android.model.entity;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "section")
public class Section extends Model {

    /**
     * Saving a section with a stored section_id replaces that row.
     */
    @Column(name = "section_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String sectionId;

    @Column(name = "position")
    public String index;

    @Column(name = "name")
    public String name;

    @Column(name = "image_url")
    public String imageUrl;

    @Column(name = "label_text")
    public String labelText;

    @Column(name = "label_colour_code")
    public String labelColourCode;

    @Column(name = "description")
    public String description;

    @Column(name = "directions")
    public String directions;

    @Column(name = "duration")
    public double duration;

    @Column(name = "route_id")
    public String routeId;

    /**
     * Wraps the delete in a transaction that is committed only after execute returns. A null route
     * throws inside the try, and the transaction still ends.
     */
    public static final void deleteAllByRoute(Route route) {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(Section.class).where("route_id = ?", route.routeId).execute();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static final List<Section> getAll() {
        return new Select().from(Section.class).execute();
    }

    public static final List<Section> getAllByRouteId(String routeId) {
        return new Select().from(Section.class).where("route_id = ?", routeId).execute();
    }

    /**
     * Filters on route_id, not section_id, and returns a list; it is the same query as
     * getAllByRouteId.
     */
    public static final List<Section> getById(String routeId) {
        return new Select().from(Section.class).where("route_id = ?", routeId).execute();
    }

}
