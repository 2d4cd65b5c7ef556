package com.syvinix.civitas.library.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Span to draw a small circle on the bottom of a day
 */
public class DotSpan implements LineBackgroundSpan {
    private final float radius;
    private final int color;
    private final int margin;
    private final int currentNum;
    private final int numItems;

    /**
     * Create a span to draw a dot
     *
     * @param radius radius for circle
     * @param margin margin for circle
     * @param color  color to draw. If 0, color will not be changed
     * @param currentNum current position (num) of dot
     * @param numItems number of items to paint dot
     */
    public DotSpan(float radius, int margin,  int color, int numItems, int currentNum) {
        this.radius = radius;
        this.margin = margin;
        this.color = color;
        this.numItems = numItems;
        this.currentNum = currentNum;
    }

    @Override
    public void drawBackground(
        Canvas canvas,
        Paint paint,
        int left,
        int right,
        int top,
        int baseline,
        int bottom,
        CharSequence charSequence,
        int start,
        int end,
        int lineNum
    ) {
        // The paint is shared with the rest of the line, so its color is restored after drawing. A
        // color of 0 leaves the paint unchanged.
        int oldColor = paint.getColor();
        if (color != 0) {
            paint.setColor(color);
        }
        // The dot's centre sits margin * 4 below the bottom of the line.
        canvas.drawCircle(getPosition(left, right), bottom + margin * 4, radius, paint);
        paint.setColor(oldColor);
    }

    /**
     * Spreads numItems dots around the cell's centre, one itemSpace apart. With radius 2 and
     * margin 1, itemSpace is 6. With left 0, right 100 and numItems 3, the dots land at 43, 49 and
     * 55 for currentNum 0, 1 and 2.
     */
    private float getPosition(int left, int right) {
        float diameter = radius * 2;
        float marginSize = margin * 2;
        float itemSpace = diameter + marginSize;
        float middlePosition = (left + right) / 2f;
        float numItemsFloat = numItems * itemSpace / 2;
        float currentNumItem = currentNum * itemSpace;
        return middlePosition - numItemsFloat + marginSize + currentNumItem;
    }
}
