/*
 * Holds the views of one navigation drawer row. A tap anywhere on the row goes to the listener the
 * adapter supplied, along with the row's current adapter position, which the adapter uses to index
 * its item list.
 */
package com.syvinix.katoen.navdrawer;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;

public class NavDrawItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView texto;
    TextView icon;
    LinearLayout selectable_holder;
    View nav_separator;
    private NavigationDrawerAdapter.ItemClickListener mListener;

    public NavDrawItemViewHolder(View itemView, NavigationDrawerAdapter.ItemClickListener listener) {
        super(itemView);
        mListener = listener;
        texto = itemView.findViewById(R.id.tv_item);
        icon = itemView.findViewById(R.id.tv_icon);
        selectable_holder = itemView.findViewById(R.id.nav_drawer_item_selectable);
        nav_separator = itemView.findViewById(R.id.nav_separator);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The position is read at tap time, so it follows rows that moved after binding.
        mListener.click(getAdapterPosition());
    }

}
