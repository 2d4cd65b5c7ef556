package com.syvinix.civitas.library;

/**
 * Told when a day of the calendar is tapped.
 */
public interface OnDateSelectedListener {
    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
