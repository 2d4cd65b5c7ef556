package com.syvinix.civitas.library.format;

import com.syvinix.civitas.library.CalendarUtils;

/**
 * Used to draw the letter at the top of a {@link com.syvinix.civitas.library.MaterialCalendarView}
 */
public interface WeekDayFormatter {

    /**
     * The calendar from CalendarUtils is read once, when this interface is first initialized, and
     * is then shared.
     */
    WeekDayFormatter DEFAULT = new CalendarWeekDayFormatter(CalendarUtils.getInstance());

    /**
     * @param dayOfWeek
     *            a {@linkplain java.util.Calendar#DAY_OF_WEEK calendar.DAY_OF_WEEK} value
     * @return A short string describing the day of the week
     */
    CharSequence format(int dayOfWeek);
}
