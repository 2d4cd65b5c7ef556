package com.syvinix.civitas.library.format;

import com.syvinix.civitas.library.CalendarDay;

/**
 * The day of the month as a number.
 */
public class DateFormatDayFormatter implements DayFormatter {

    @Override
    public String format(CalendarDay assignedDay) {
        return String.valueOf(assignedDay.getDay());
    }
}
