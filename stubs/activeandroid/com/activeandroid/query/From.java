// Stand-in for ActiveAndroid's com.activeandroid.query.From: the table, where clauses (their values bound
// as parameters), order, limit and offset of a Select or Delete, and running it.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class From {
    private final Class<? extends Model> type;
    private final String select; // null for a delete
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;
    private String limit;
    private String offset;

    From(Class<? extends Model> type, String select) {
        this.type = type;
        this.select = select;
    }

    /** Adds a clause (AND with earlier ones); each '?' takes the next value, a null value becomes NULL. */
    public From where(String clause, Object... args) {
        StringBuilder part = new StringBuilder();
        int next = 0;
        boolean quoted = false;
        for (char c : clause.toCharArray()) {
            if (c == '\'') quoted = !quoted;
            if (c == '?' && !quoted && next < args.length) {
                Object arg = args[next++];
                if (arg == null) {
                    part.append("NULL");
                    continue;
                }
                arguments.add(toArgument(arg));
            }
            part.append(c);
        }
        if (where.length() > 0) where.append(" AND ");
        where.append('(').append(part).append(')');
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        this.offset = String.valueOf(offset);
        return this;
    }

    private String table() {
        return ActiveAndroid.getTableInfo(type).getTableName();
    }

    private String tail(boolean withOrder) {
        StringBuilder sql = new StringBuilder();
        if (where.length() > 0) sql.append(" WHERE ").append(where);
        if (withOrder && orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (withOrder && limit != null) sql.append(" LIMIT ").append(limit);
        if (withOrder && offset != null) sql.append(limit == null ? " LIMIT -1" : "").append(" OFFSET ").append(offset);
        return sql.toString();
    }

    private String[] args() {
        return arguments.toArray(new String[0]);
    }

    /** Rows of a Select as models; a Delete removes its rows and returns null. */
    public <T extends Model> List<T> execute() {
        if (select == null) {
            // A delete here runs the SQL only and sends no change notification, unlike
            // ActiveAndroid, which notifies the content resolver for the table's URI after
            // deleting.
            ActiveAndroid.getDatabase().execSQL("DELETE FROM " + table() + tail(false), arguments.toArray());
            return null;
        }
        TableInfo table = ActiveAndroid.getTableInfo(type);
        List<T> out = new ArrayList<>();
        Map<String, Model> loaded = new HashMap<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(select + " FROM " + table.getTableName() + tail(true), args())) {
            while (cursor.moveToNext()) out.add(table.fromCursor(cursor, loaded));
        }
        return out;
    }

    public <T extends Model> T executeSingle() {
        if (select == null) {
            execute();
            return null;
        }
        limit(1);
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + table() + tail(false), args())) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private static String toArgument(Object value) {
        if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
        if (value instanceof java.util.Date) return String.valueOf(((java.util.Date) value).getTime());
        if (value instanceof Model) return String.valueOf(((Model) value).getId());
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return String.valueOf(value);
    }
}
