// Part of the ActiveAndroid stand-in (com.activeandroid): the table of one Model class, its columns,
// and the conversions between field values and SQLite values.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    public static final String ID = "Id";

    private final Class<?> type;
    private final String name;
    private final List<Field> fields = new ArrayList<>();

    TableInfo(Class<?> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        this.name = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public String getTableName() {
        return name;
    }

    static String columnName(Field field) {
        String n = field.getAnnotation(Column.class).name();
        return n.isEmpty() ? field.getName() : n;
    }

    /** SQL type of a field type, or null when it can be neither stored nor serialized. */
    private static String sqlType(Class<?> t) {
        TypeSerializer serializer = ActiveAndroid.getSerializer(t);
        if (serializer != null) t = serializer.getSerializedType();
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
                || t == Boolean.class || Date.class.isAssignableFrom(t) || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        if (t == String.class || t == char.class || t == Character.class || t.isEnum()) return "TEXT";
        if (t == byte[].class) return "BLOB";
        return null;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            String sqlType = sqlType(field.getType());
            if (sqlType == null) continue;
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType);
            if (column.unique()) sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            if (Model.class.isAssignableFrom(field.getType())) {
                sql.append(" REFERENCES ").append(ActiveAndroid.getTableInfo(field.getType()).getTableName())
                        .append('(').append(ID).append(") ON DELETE ").append(column.onDelete().toSql())
                        .append(" ON UPDATE ").append(column.onUpdate().toSql());
            }
        }
        return sql.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (Field field : fields) {
            if (sqlType(field.getType()) == null) continue;
            String column = columnName(field);
            Object value;
            try {
                value = field.get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            TypeSerializer serializer = ActiveAndroid.getSerializer(field.getType());
            if (serializer != null) value = serializer.serialize(value);
            putValue(values, column, value);
        }
        return values;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof Integer) values.put(column, (Integer) value);
        else if (value instanceof Long) values.put(column, (Long) value);
        else if (value instanceof Short) values.put(column, (Short) value);
        else if (value instanceof Byte) values.put(column, (Byte) value);
        else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
        else if (value instanceof Float) values.put(column, (Float) value);
        else if (value instanceof Double) values.put(column, (Double) value);
        else if (value instanceof byte[]) values.put(column, (byte[]) value);
        else if (value instanceof Date) values.put(column, ((Date) value).getTime());
        else if (value instanceof Model) values.put(column, ((Model) value).getId());
        else if (value instanceof Enum) values.put(column, ((Enum<?>) value).name());
        else values.put(column, String.valueOf(value));
    }

    /** The row under the cursor as a new instance; foreign keys are loaded through {@code loaded}. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T fromCursor(Cursor cursor, Map<String, Model> loaded) {
        try {
            java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            T model = (T) ctor.newInstance();
            int idIndex = cursor.getColumnIndex(ID);
            if (idIndex >= 0) {
                model.setId(cursor.getLong(idIndex));
                // Instances are reused only within the loaded map of one query. ActiveAndroid
                // instead keeps an application-wide entity cache, so a row read again by a later
                // query comes back as the same object.
                loaded.put(name + "#" + model.getId(), model);
            }
            for (Field field : fields) {
                int index = cursor.getColumnIndex(columnName(field));
                if (index < 0 || sqlType(field.getType()) == null) continue;
                Class<?> t = field.getType();
                TypeSerializer serializer = ActiveAndroid.getSerializer(t);
                Class<?> stored = serializer != null ? serializer.getSerializedType() : t;
                Object value = null;
                if (!cursor.isNull(index)) {
                    if (stored == int.class || stored == Integer.class) value = cursor.getInt(index);
                    else if (stored == long.class || stored == Long.class) value = cursor.getLong(index);
                    else if (stored == short.class || stored == Short.class) value = cursor.getShort(index);
                    else if (stored == byte.class || stored == Byte.class) value = (byte) cursor.getInt(index);
                    else if (stored == boolean.class || stored == Boolean.class) value = cursor.getInt(index) != 0;
                    else if (stored == float.class || stored == Float.class) value = cursor.getFloat(index);
                    else if (stored == double.class || stored == Double.class) value = cursor.getDouble(index);
                    else if (stored == char.class || stored == Character.class) value = cursor.getString(index).charAt(0);
                    else if (stored == byte[].class) value = cursor.getBlob(index);
                    else if (Date.class.isAssignableFrom(stored)) value = new Date(cursor.getLong(index));
                    else if (stored.isEnum()) value = Enum.valueOf((Class) stored, cursor.getString(index));
                    else if (Model.class.isAssignableFrom(stored)) value = load(stored, cursor.getLong(index), loaded);
                    else value = cursor.getString(index);
                }
                if (serializer != null) value = serializer.deserialize(value);
                if (value == null && t.isPrimitive()) continue;
                field.set(model, value);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + type.getName(), e);
        }
    }

    private static Model load(Class<?> type, long id, Map<String, Model> loaded) {
        TableInfo table = ActiveAndroid.getTableInfo(type);
        Model cached = loaded.get(table.name + "#" + id);
        if (cached != null) return cached;
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
                "SELECT * FROM " + table.name + " WHERE " + ID + " = ?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? table.fromCursor(cursor, loaded) : null;
        }
    }
}
