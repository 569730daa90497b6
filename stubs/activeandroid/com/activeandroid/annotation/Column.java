// Stand-in for ActiveAndroid's com.activeandroid.annotation.Column: maps a Model field to a column,
// with the UNIQUE conflict clause and the foreign-key actions that the entities declare.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ConflictAction { FAIL, REPLACE }

    enum ForeignKeyAction {
        NO_ACTION("NO ACTION"), CASCADE("CASCADE");

        final String sql;

        ForeignKeyAction(String sql) {
            this.sql = sql;
        }

        public String toSql() {
            return sql;
        }
    }

    String name() default "";

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;
}
