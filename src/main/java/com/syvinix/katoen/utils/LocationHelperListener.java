/*
 * Callbacks LocationHelper makes: each non-null location, and connection success or failure.
 */
package com.syvinix.katoen.utils;

import android.location.Location;

public interface LocationHelperListener {

    void onLocationUpdate(Location location);
    void onLocationConnectionCallback(boolean success);
}
