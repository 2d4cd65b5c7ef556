// Stand-in for the ActiveAndroid ORM (not served by any registry here): a model's table and
// columns, read from its @Table and @Column annotations, and the moves between rows and fields.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    private static final Map<Class<?>, TableInfo> cache = new HashMap<>();

    final String tableName;
    final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<?> type) {
        TableInfo info = cache.get(type);
        if (info == null) {
            info = new TableInfo(type);
            cache.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return tableName;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType(field.getType()));
        }
        return sql.append(')').toString();
    }

    /**
     * ActiveAndroid uses the field's own name when a column's name is empty; this stub always
     * takes the annotation's name as it stands, even when empty.
     */
    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    private static String sqlType(Class<?> t) {
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return "INTEGER";
    }

    ContentValues toValues(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : fields) {
            String name = columnName(field);
            Object value = field.get(model);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Date) {
                values.put(name, ((Date) value).getTime());
            } else if (value instanceof Integer) {
                values.put(name, (Integer) value);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).doubleValue());
            } else {
                values.put(name, value.toString());
            }
        }
        return values;
    }

    void fill(Object model, Cursor cursor) throws IllegalAccessException {
        for (Field field : fields) {
            int index = cursor.getColumnIndex(columnName(field));
            if (index < 0) {
                continue;
            }
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(model, null);
                }
            } else if (t == int.class || t == Integer.class) {
                field.set(model, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                field.set(model, cursor.getLong(index));
            } else if (t == double.class || t == Double.class) {
                field.set(model, cursor.getDouble(index));
            } else if (t == float.class || t == Float.class) {
                field.set(model, cursor.getFloat(index));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(model, cursor.getInt(index) != 0);
            } else if (t == Date.class) {
                field.set(model, new Date(cursor.getLong(index)));
            } else {
                field.set(model, cursor.getString(index));
            }
        }
    }
}
