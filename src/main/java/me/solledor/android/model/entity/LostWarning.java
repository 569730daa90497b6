/*
 * Stores lost-warning clips in the lost_warning table via ActiveAndroid; Route refers to one by
 * its lost_warning_id string, which getById resolves.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "lost_warning")
public class LostWarning extends Model {

    /**
     * Unique with REPLACE, so saving a warning whose id is already stored overwrites that row.
     */
    @Column(name = "lost_warning_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String lostWarningId;

    @Column(name = "clip_url")
    public String clipUrl;

    @Column(name = "created_date")
    public Date createdDate;

    @Column(name = "description")
    public String description;

    @Column(name = "title")
    public String title;

    public static final List<LostWarning> getAll() {
        return new Select().from(LostWarning.class).execute();
    }

    /**
     * Returns null if no row has this id.
     */
    public static final LostWarning getById(String lostWarningId) {
        return new Select().from(LostWarning.class).where("lost_warning_id = ?", lostWarningId).executeSingle();
    }

}
