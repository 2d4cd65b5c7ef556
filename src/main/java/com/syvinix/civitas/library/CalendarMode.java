package com.syvinix.civitas.library;

/**
 * What the calendar shows: a whole month (six weeks) or one week.
 */
public enum CalendarMode {
    MONTHS,
    WEEKS
}
