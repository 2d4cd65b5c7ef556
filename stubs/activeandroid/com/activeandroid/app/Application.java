// Stand-in for the ActiveAndroid ORM (not served by any registry here): the manifest's application
// class, which opens the database at start-up.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
