/*
 * Adds a horizontal gap on both sides of every item and a vertical gap above and below it, doubled
 * at the outer edges of the list.
 */
package com.syvinix.katoen.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecorationCards extends RecyclerView.ItemDecoration {

    private int horizontalSpace;
    private int verticalSpace;

    public SpacesItemDecorationCards(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.left = horizontalSpace;
        outRect.right = horizontalSpace;

        // With verticalSpace 8, the first item gets top 16 and bottom 8 and the last item top 8
        // and bottom 16, so two neighbours sum to 16. A single item takes only the first branch.
        if (parent.getChildAdapterPosition(view) == 0){
            outRect.top = verticalSpace * 2;
            outRect.bottom = verticalSpace;
        } else if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1)
        {
            outRect.top = verticalSpace;
            outRect.bottom = verticalSpace * 2;
        } else {
            outRect.top = verticalSpace;
            outRect.bottom = verticalSpace;
        }
    }
}
