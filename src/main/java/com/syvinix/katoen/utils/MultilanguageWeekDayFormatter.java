/*
 * Turns a Calendar day-of-week constant into its short Catalan name, fixed to the ca-ES locale
 * whatever the device language is.
 */
package com.syvinix.katoen.utils;

import com.syvinix.civitas.library.format.WeekDayFormatter;

import java.util.Calendar;
import java.util.Locale;

public class MultilanguageWeekDayFormatter implements WeekDayFormatter {
    @Override
    public CharSequence format(int dayOfWeek) {
        Calendar cal = Calendar.getInstance();
        Locale locale = new Locale("ca", "ES");
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

        return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
    }
}
