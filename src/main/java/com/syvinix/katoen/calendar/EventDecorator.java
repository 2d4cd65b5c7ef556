/*
 * Draws the dots for one calendar day. shouldDecorate matches only the CalendarDay given at
 * construction, addColor collects the colors, and decorate adds one DotSpan per color, passing
 * each span its index and the total count.
 */
package com.syvinix.katoen.calendar;

import com.syvinix.civitas.library.CalendarDay;
import com.syvinix.civitas.library.DayViewDecorator;
import com.syvinix.civitas.library.DayViewFacade;
import com.syvinix.civitas.library.spans.DotSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Decorates a single day with one dot per color, up to four dots
 */
public class EventDecorator implements DayViewDecorator {

    private final int radius;
    private final int margin;
    private final CalendarDay date;
    private List<Integer> colors;

    public EventDecorator(int radius, int margin, CalendarDay date) {
        this.radius = radius;
        this.margin = margin;
        this.date = date;
        this.colors = new ArrayList<>();
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return date.equals(day);
    }

    public CalendarDay getCalendarDay() {
        return date;
    }

    /**
     * Colors past the fourth are dropped without notice, while duplicate colors are kept, so two
     * events of the same color give two dots.
     */
    public void addColor(int color) {
        if (colors.size() < 4) {
            this.colors.add(color);
        }
    }

    @Override
    public void decorate(DayViewFacade view) {
        for (int i = 0; i < colors.size(); i++) {
            view.addSpan(new DotSpan(this.radius, this.margin, colors.get(i), colors.size(), i));
        }
    }
}
