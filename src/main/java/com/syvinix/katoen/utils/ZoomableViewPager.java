/*
 * A ViewPager that asks a ZoomableImageView whether it can scroll horizontally before a drag is
 * allowed to change pages. Any other view gets the default ViewPager check.
 */
package com.syvinix.katoen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ZoomableViewPager extends ViewPager {

    public ZoomableViewPager(Context context) {
        super(context);
    }

    public ZoomableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        if (view instanceof ZoomableImageView) {
            ZoomableImageView zoomableView = (ZoomableImageView) view;
            // Negating dx follows ViewPager's own convention of checking scroll against the drag
            // direction. A true result keeps the drag inside the image instead of turning the
            // page.
            return zoomableView.canScrollHorizontallyFroyo(-dx);
        }
        else {
            // Nothing to do here. Simply delegate to the super-class.
            return super.canScroll(view, checkV, dx, x, y);
        }
    }
}
