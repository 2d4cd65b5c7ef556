// Stand-in for the ActiveAndroid ORM (not served by any registry here): new Select().from(X.class).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, false);
    }
}
