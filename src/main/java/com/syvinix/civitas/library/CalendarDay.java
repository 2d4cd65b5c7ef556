/*
 * Holds one calendar day as year, month and day numbers, with months counted from 0. It converts
 * to and from java.util.Calendar and Date, and compares by those three numbers.
 */
package com.syvinix.civitas.library;

import java.util.Calendar;
import java.util.Date;

/**
 * One day of the calendar. Months are numbered 0 to 11, as java.util.Calendar numbers them.
 */
public final class CalendarDay {

    private final int year;
    private final int month;
    private final int day;

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay from(Calendar calendar) {
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** A new calendar set to this day at midnight. */
    public Calendar getCalendar() {
        Calendar calendar = CalendarUtils.getInstance();
        // Clearing drops the time of day that getInstance carries. The result therefore lies at
        // midnight, and two calls for the same day give equal times.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public Date getDate() {
        return getCalendar().getTime();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay other = (CalendarDay) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        // Packs the three fields into one int. For example, year 7, month 3 and day 9 give (700 +
        // 3) * 100 + 9 = 70309, so equal days always hash alike.
        return (year * 100 + month) * 100 + day;
    }

    @Override
    public String toString() {
        return "CalendarDay{" + year + "-" + (month + 1) + "-" + day + "}";
    }
}
