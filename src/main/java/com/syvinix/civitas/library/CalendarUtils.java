package com.syvinix.civitas.library;

import java.util.Calendar;

/**
 * Calendar helpers.
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    /** A new calendar set to now. */
    public static Calendar getInstance() {
        return Calendar.getInstance();
    }
}
