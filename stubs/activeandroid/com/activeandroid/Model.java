// Stand-in for the ActiveAndroid ORM (not served by any registry here): the base of every stored
// model; save() inserts a new row or updates the model's own row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    private Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        ContentValues values;
        try {
            values = info.toValues(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = db.insertOrThrow(info.tableName, null, values);
        } else {
            db.update(info.tableName, values, "Id=?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    /** Builds an instance of the model from the cursor's current row. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            TableInfo.of(type).fill(model, cursor);
            ((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
