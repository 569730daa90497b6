/*
 * Stores 3D texture entries via ActiveAndroid in a table named after the class, unique on
 * textureId. getTexts() loads the Texture3dText rows whose texture3d_id equals this textureId.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.util.List;

public class Texture3d extends Model {

    @Column(name = "texture_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String textureId;

    @Column(name = "title")
    public String title;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "type")
    public String type;

    /**
     * Pages the rows with no ORDER BY; limit 10 and offset 10 return the second batch of ten.
     */
    public static final List<Texture3d> getAll(int limit, int offset) {
        return new Select().from(Texture3d.class).limit(limit).offset(offset).execute();
    }

    public static final Texture3d getById(String textureId) {
        return new Select().from(Texture3d.class).where("texture_id = ?", textureId).executeSingle();
    }

    public List<Texture3dText> getTexts() {
        return Texture3dText.getAllByTextureId(this.textureId);
    }

}
