// Stand-in for ActiveAndroid's com.activeandroid.query.Select: starts a SELECT (all columns, or the
// columns named) that From completes.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String columns;

    public Select() {
        this("*");
    }

    public Select(String... columns) {
        this.columns = columns.length == 0 ? "*" : String.join(", ", columns);
    }

    public From from(Class<? extends Model> table) {
        return new From(table, "SELECT " + columns);
    }
}
