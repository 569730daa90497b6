/*
 * Stores farewell audio clips in the farewell_audio table via ActiveAndroid; a Route points at one
 * through its farewell_id string, and getById resolves that id.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "farewell_audio")
public class FarewellAudio extends Model {

    /**
     * REPLACE on conflict means re-saving a clip with a known farewell_id overwrites the stored
     * row.
     */
    @Column(name = "farewell_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String farewellId;

    @Column(name = "clip_url")
    public String clipUrl;

    @Column(name = "created_date")
    public Date createdDate;

    @Column(name = "farewell_description")
    public String farewellDescription;

    @Column(name = "title")
    public String title;

    public static final List<FarewellAudio> getAll() {
        return new Select().from(FarewellAudio.class).execute();
    }

    /**
     * Returns null when no row has this id.
     */
    public static final FarewellAudio getById(String farewellId) {
        return new Select().from(FarewellAudio.class).where("farewell_id = ?", farewellId).executeSingle();
    }

}
