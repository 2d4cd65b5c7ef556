/*
 * Sets RecyclerView item spacing from one space value reduced by two margins, each result clamped
 * at zero. The first item gets a full top gap and the last item a full bottom gap.
 */
package com.syvinix.katoen.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class IncidenciasItemDecorationCards extends RecyclerView.ItemDecoration {

    private int space;
    private int horizontalSpace;
    private int verticalSpace;

    /**
     * Example: space 20 with margins 8 and 30 gives horizontalSpace 12 and verticalSpace 0.
     */
    public IncidenciasItemDecorationCards(int space, int htopImageMargin, int topImageMargin) {
        this.space = space;

        if (space < htopImageMargin) {
            this.horizontalSpace = 0;
        } else {
            this.horizontalSpace = space - htopImageMargin;
        }

        if (space < topImageMargin) {
            this.verticalSpace = 0;
        } else {
            this.verticalSpace = space - topImageMargin;
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getAdapter().getItemCount();
        int actual = parent.getChildAdapterPosition(view);
        outRect.left = horizontalSpace;
        outRect.right = horizontalSpace;

        // With verticalSpace 12, the first item gets top 12 and bottom 0, middle items top 6 and
        // bottom 0, and the last item top 6 and bottom 12. Below 12 the bottom offset turns
        // negative and pulls the next item closer.
        if (actual == 0) {
            outRect.top = verticalSpace;
            outRect.bottom = (verticalSpace / 2) - 6;
        } else if (actual == (count - 1)) {
            outRect.top = (verticalSpace / 2);
            outRect.bottom = verticalSpace;
        } else {
            outRect.top = (verticalSpace / 2);
            outRect.bottom = (verticalSpace / 2) - 6;
        }
    }
}
