package com.syvinix.civitas.library.format;

import com.syvinix.civitas.library.CalendarDay;

/**
 * Used to provide title text to a collapsed {@link com.syvinix.civitas.library.MaterialCalendarView}
 */
public interface TitleFormatter {

    /**
     * @param day
     *            The currently visible month
     * @return A string representing the month
     */
    CharSequence format(CalendarDay day);
}
