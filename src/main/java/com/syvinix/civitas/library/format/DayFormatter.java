package com.syvinix.civitas.library.format;

import com.syvinix.civitas.library.CalendarDay;

/**
 * Used by the calendar view to display a day of the month in the calendar
 */
public interface DayFormatter {

    /**
     * Interface fields are implicitly static and final, so this one instance is shared by every
     * caller.
     */
    DayFormatter DEFAULT = new DateFormatDayFormatter();

    /**
     * @param assignedDay
     *            A {@link CalendarDay} to format
     * @return A string representing the day
     */
    String format(CalendarDay assignedDay);
}
