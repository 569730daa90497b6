/*
 * Stores languages in the language table via ActiveAndroid. It is unique on language_id, so
 * re-saving an id replaces the row, and Route refers to a language through its language_id string.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "language")
public class Language extends Model {

    @Column(name = "language_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String languageId;

    @Column(name = "name")
    public String name;

    @Column(name = "code")
    public String code;

    @Column(name = "tours_number")
    public int toursNumber;

    public static final List<Language> getAll() {
        return new Select().from(Language.class).execute();
    }

    /**
     * Returns the row for this id, or null if it is not stored.
     */
    public static final Language getById(String languageId) {
        return new Select().from(Language.class).where("language_id = ?", languageId).executeSingle();
    }

}
