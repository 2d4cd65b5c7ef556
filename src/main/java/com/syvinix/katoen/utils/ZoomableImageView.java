package com.syvinix.katoen.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that fits the view, zooms with a pinch (1x to 4x) and pans with a drag while zoomed.
 */
public class ZoomableImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    /** Centres the whole image in the view, unzoomed. */
    private void fitToView() {
        Drawable drawable = getDrawable();
        scale = 1f;
        matrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        RectF bounds = new RectF(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(),
                drawable == null ? 0 : drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    /** Moves the image back so that no gap opens between its edges and the view's. */
    private void keepInside() {
        RectF bounds = imageBounds();
        float dx = 0, dy = 0;
        if (bounds.width() <= getWidth()) dx = (getWidth() - bounds.width()) / 2 - bounds.left;
        else if (bounds.left > 0) dx = -bounds.left;
        else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
        if (bounds.height() <= getHeight()) dy = (getHeight() - bounds.height()) / 2 - bounds.top;
        else if (bounds.top > 0) dy = -bounds.top;
        else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scale > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Whether the zoomed image can still pan towards direction: positive to see more of its right
     * side, negative its left side.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        if (scale <= 1f) {
            return false;
        }
        RectF bounds = imageBounds();
        return direction > 0 ? bounds.right > getWidth() + 1 : bounds.left < -1;
    }
}
