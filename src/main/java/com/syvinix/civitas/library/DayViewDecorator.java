package com.syvinix.civitas.library;

/**
 * Decorates the days it accepts.
 */
public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
