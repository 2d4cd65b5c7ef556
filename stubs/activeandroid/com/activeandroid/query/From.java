// Stand-in for the ActiveAndroid ORM (not served by any registry here): the clauses of a select or
// delete. where() calls are joined with AND, their arguments bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {

    private final Class<T> table;
    private final boolean delete;
    private final StringBuilder joins = new StringBuilder();
    private final List<String> conditions = new ArrayList<>();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<T> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... args) {
        if (clause != null && !clause.isEmpty()) {
            conditions.add("(" + clause + ")");
            for (Object arg : args) {
                arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
            }
        }
        return this;
    }

    public Join innerJoin(Class<? extends Model> joined) {
        return new Join(TableInfo.of(joined).getTableName());
    }

    public From<T> orderBy(String order) {
        orderBy = order;
        return this;
    }

    private String whereSql() {
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private String[] args() {
        return arguments.toArray(new String[0]);
    }

    /** Runs the select and gives its rows as models, or runs the delete and gives an empty list. */
    public <R> R execute() {
        TableInfo info = TableInfo.of(table);
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        if (delete) {
            db.execSQL("DELETE FROM " + info.getTableName() + whereSql(), args());
            return null;
        }
        String sql = "SELECT " + info.getTableName() + ".* FROM " + info.getTableName() + joins
                + whereSql() + (orderBy != null ? " ORDER BY " + orderBy : "");
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args())) {
            while (cursor.moveToNext()) {
                result.add(Model.load(table, cursor));
            }
        }
        @SuppressWarnings("unchecked")
        R list = (R) result;
        return list;
    }

    /** The first row as a model, or null when no row matches. */
    public <R> R executeSingle() {
        List<T> rows = execute();
        @SuppressWarnings("unchecked")
        R first = rows.isEmpty() ? null : (R) rows.get(0);
        return first;
    }

    public final class Join {
        private final String joined;

        Join(String joined) {
            this.joined = joined;
        }

        public From<T> on(String condition) {
            joins.append(" INNER JOIN ").append(joined).append(" ON ").append(condition);
            return From.this;
        }
    }
}
