/*
 * Binds NavigationDrawerItem entries to drawer rows: the title, the icon glyph drawn with an icon
 * font from the assets, the highlight of the selected row, and a separator under the item whose id
 * is 4. A tap flows from the view holder, to an ItemClickListener made in onCreateViewHolder, to
 * the NavigationDrawerSelect listener, which receives the tapped item's action. Selection is a
 * single row position that starts at 0 and is moved by itemSelected.
 */
package com.syvinix.katoen.navdrawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.MainActivity;
import com.syvinix.katoen.R;

import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavDrawItemViewHolder> {

    private Context context;
    private List<NavigationDrawerItem> items;
    private MainActivity.NavigationDrawerSelect listener;
    /**
     * Index of the highlighted row. Starting at 0 highlights the first row before any selection is
     * made.
     */
    private int selected_position = 0;

    public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> datos, MainActivity.NavigationDrawerSelect listener) {
        this.context = context;
        this.items = datos;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty drawer instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public NavDrawItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.navigation_drawer_list_item, parent, false);
        NavigationDrawerAdapter.ItemClickListener listener = new NavigationDrawerAdapter.ItemClickListener() {
            @Override
            public void click(int position) {
                // The item is looked up at tap time, so the action comes from whatever list the
                // adapter holds at that moment.
                NavigationDrawerAdapter.this.listener.onSelectedElement(items.get(position).getAction());
            }
        };
        return new NavDrawItemViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(NavDrawItemViewHolder holder, int position) {
        /**
         * Rellena el holder con los datos del elemento de la lista
         */
        NavigationDrawerItem current = items.get(position);
        holder.texto.setText(current.getTitulo());
        // The font is loaded from the assets again on every bind.
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/fa-solid-900.ttf");
        holder.icon.setTypeface(iconFont);
        holder.icon.setText(current.getFontAwesomeIcon());
        // The selected row is highlighted; every other row gets its plain background back.
        holder.selectable_holder.setBackgroundColor(position == selected_position
                ? context.getResources().getColor(R.color.nav_item_selected) : Color.TRANSPARENT);
        // The separator depends on the item's id, not on its position, and only id 4 shows it.
        if (current.getId() == 4) {
            holder.nav_separator.setVisibility(View.VISIBLE);
        } else {
            holder.nav_separator.setVisibility(View.GONE);
        }
    }

    /**
     * The list is replaced without any notify call, so rows change only when RecyclerView binds
     * them again.
     */
    public void setData(List<NavigationDrawerItem> data) {
        items = data;
    }

    public interface ItemClickListener {
        void click(int position);
    }

    /**
     * Both the old and the new row are rebound, so the old one returns to transparent and the new
     * one takes the highlight. Other rows are left untouched.
     */
    public void itemSelected(int position) {
        notifyItemChanged(selected_position);
        selected_position = position;
        notifyItemChanged(position);
    }
}
