package com.syvinix.civitas.library.format;

import com.syvinix.civitas.library.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Format title based on a {@link DateFormat} and the default {@link Locale}
 */
public class DateFormatTitleFormatter implements TitleFormatter {

    /**
     * DateFormat instances are not synchronized, so a formatter should only be used from one
     * thread at a time.
     */
    private final DateFormat dateFormat;

    /**
     * Create a formatter showing month and year in the default locale.
     */
    public DateFormatTitleFormatter() {
        // Full month name and four-digit year, in the locale read when this constructor runs. A
        // later locale change does not affect this instance.
        this.dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    }

    /**
     * Create a formatter with the provided date format. WARNING! Be sure to use
     * a date format that ignores the Day component of a date!
     */
    public DateFormatTitleFormatter(DateFormat format) {
        this.dateFormat = format;
    }

    @Override
    public CharSequence format(CalendarDay day) {
        return dateFormat.format(day.getDate());
    }
}
