/*
 * Tracks the vertical direction of the latest finger movement on the list. It does not change how
 * touches are handled.
 */
package com.syvinix.katoen.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that remembers which way the last drag went: up (towards the week view) or down.
 */
public class ScrollableRecyclerView extends RecyclerView {

    private float lastY;
    private boolean toWeekView;

    public ScrollableRecyclerView(Context context) {
        super(context);
    }

    public ScrollableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new touch resets the reference point, so the first move compares against where the
            // finger went down.
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() != lastY) {
            // The y value falls as the finger moves up, which sets toWeekView to true. A move with
            // no y change keeps the previous direction.
            toWeekView = event.getY() < lastY;
            lastY = event.getY();
        }
        // Every event is still handed on, so scrolling works as usual.
        return super.dispatchTouchEvent(event);
    }

    public boolean isToWeekView() {
        return toWeekView;
    }
}
