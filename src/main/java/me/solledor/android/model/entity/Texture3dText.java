/*
 * Stores text entries for 3D textures via ActiveAndroid, in a table named after the class. Each
 * row points at its Texture3d through texture3d_id, which the list finder and the transactional
 * bulk delete use. getById matches the separate unique texture_id column.
 */
package me.solledor.android.model.entity;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

public class Texture3dText extends Model {

    /**
     * Unique with REPLACE, so two texts that share a texture_id cannot both be stored.
     */
    @Column(name = "texture_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String textureId;

    @Column(name = "title")
    public String title;

    @Column(name = "description")
    public String description;

    @Column(name = "link")
    public String link;

    @Column(name = "created_at")
    public String createdAt;

    @Column(name = "texture3d_id")
    public String texture3dId;

    /**
     * Committed only when execute returns normally; on an exception, endTransaction rolls the
     * delete back.
     */
    public static final void deleteAllByTexture3d(Texture3d texture3d) {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(Texture3dText.class).where("texture3d_id = ?", texture3d.textureId).execute();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static final List<Texture3dText> getAll(int limit, int offset) {
        return new Select().from(Texture3dText.class).limit(limit).offset(offset).execute();
    }

    public static final List<Texture3dText> getAllByTextureId(String textureId) {
        return new Select().from(Texture3dText.class).where("texture3d_id = ?", textureId).execute();
    }

    /**
     * Returns the row for this texture_id, or null.
     */
    public static final Texture3dText getById(String textureId) {
        return new Select().from(Texture3dText.class).where("texture_id = ?", textureId).executeSingle();
    }

}
