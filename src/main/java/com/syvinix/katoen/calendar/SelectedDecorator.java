/*
 * Decorates exactly one day, the one equal to its stored date. It draws a filled circle of the
 * given colour and radius behind that day's number. Calling changeCalendarDay changes which day
 * that is.
 */
package com.syvinix.katoen.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import com.syvinix.civitas.library.CalendarDay;
import com.syvinix.civitas.library.DayViewDecorator;
import com.syvinix.civitas.library.DayViewFacade;

/**
 * Marks one day (today, or the selected day) with a round mark of the given colour and radius
 * behind its number.
 */
public class SelectedDecorator implements DayViewDecorator {

    /**
     * Not final, so changeCalendarDay can move the mark. MaterialCalendarView only reads
     * decorators while rendering, so the move shows after the view next renders.
     */
    private CalendarDay date;
    private final int color;
    private final int size;

    public SelectedDecorator(CalendarDay date, int color, int size) {
        this.date = date;
        this.color = color;
        this.size = size;
    }

    public void changeCalendarDay(CalendarDay date) {
        this.date = date;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // date must not be null, since equals is called on it.
        return date.equals(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new LineBackgroundSpan() {
            @Override
            public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                                       int bottom, CharSequence text, int start, int end, int lineNumber) {
                // The paint's colour is restored afterwards, so the day number is still drawn in
                // its own colour.
                int oldColor = paint.getColor();
                paint.setColor(color);
                // The circle is centred in the text line's box, and its radius is size pixels.
                canvas.drawCircle((left + right) / 2f, (top + bottom) / 2f, size, paint);
                paint.setColor(oldColor);
            }
        });
    }
}
