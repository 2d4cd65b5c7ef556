/*
 * Holds the loading row of a paged list; the given view must contain a progressBar id, or the
 * field stays null.
 */
package com.syvinix.katoen.utils;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;

public class PaginationViewHolder extends RecyclerView.ViewHolder {
    public ProgressBar progressBar;

    public PaginationViewHolder(View v) {
        super(v);
        progressBar = v.findViewById(R.id.progressBar);
    }
}
