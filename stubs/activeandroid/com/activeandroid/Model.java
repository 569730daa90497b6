// Stand-in for ActiveAndroid's com.activeandroid.Model: a row of the table of its class, keyed by the
// ORM's own "Id" column; save() inserts or updates, delete() removes the row.
package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        TableInfo table = ActiveAndroid.getTableInfo(getClass());
        android.content.ContentValues values = table.toValues(this);
        if (mId == null) {
            long id = ActiveAndroid.getDatabase().insert(table.getTableName(), null, values);
            if (id != -1) mId = id;
        } else {
            ActiveAndroid.getDatabase().update(table.getTableName(), values, TableInfo.ID + " = ?",
                    new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) return;
        TableInfo table = ActiveAndroid.getTableInfo(getClass());
        ActiveAndroid.getDatabase().delete(table.getTableName(), TableInfo.ID + " = ?", new String[]{String.valueOf(mId)});
    }

    /** Rows of {@code type} whose {@code foreignKey} column points at this row. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        String table = ActiveAndroid.getTableInfo(type).getTableName();
        return new Select().from(type).where(table + "." + foreignKey + " = ?", getId()).execute();
    }
}
