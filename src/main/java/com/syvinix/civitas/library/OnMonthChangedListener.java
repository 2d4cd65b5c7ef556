package com.syvinix.civitas.library;

/**
 * Told when the arrows move the calendar to another month (another week in week mode), with the
 * first day now shown.
 */
public interface OnMonthChangedListener {
    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
