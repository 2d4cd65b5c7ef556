/*
 * Binds each Evento to a list row showing its colour bar, time, title and description. Unviewed
 * events are shown in bold with a visible marker. Tapping an unviewed row asks WSConnect to mark
 * it viewed. On a reply whose error flag is false, the event is marked viewed, saved locally and
 * the list is redrawn. A failed request only shows a toast.
 */
package com.syvinix.katoen.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.Evento;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.DateFormatHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events of the selected day: time, title and colour, unviewed ones marked. Tapping an
 * unviewed event marks it viewed on the server and here.
 */
public class EventsListAdapter extends RecyclerView.Adapter<EventsListAdapter.EventViewHolder> {

    private final Context mContext;
    /**
     * Replaced as a whole by setData. It must not be null, since getItemCount reads its size.
     */
    private List<Evento> mItems;

    public EventsListAdapter(Context context, List<Evento> items) {
        mContext = context;
        mItems = items;
    }

    public void setData(List<Evento> items) {
        mItems = items;
        // Redraws every row, because no item-level change information is given.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(mContext).inflate(R.layout.event_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final EventViewHolder holder, int position) {
        final Evento item = mItems.get(position);
        // Color.parseColor throws IllegalArgumentException for strings it cannot read, such as
        // anything other than #RRGGBB, #AARRGGBB or a known colour name.
        holder.color.setBackgroundColor(Color.parseColor(item.getColor()));
        holder.time.setText(DateFormatHelper.getFormattedDateFromDate(
                mContext.getResources().getConfiguration().locale, item.getDate(), DateFormatHelper.FORMATO_INCIDENCIA_ITEM_HOUR));
        holder.title.setText(item.getTitle());
        holder.title.setTypeface(null, item.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
        holder.description.setText(item.getDescription());
        holder.unviewed.setVisibility(item.isViewed() ? View.GONE : View.VISIBLE);
        // The listener is set again on each bind, because a reused holder may now show another
        // event.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Viewed events ignore taps, so no request is sent for them.
                if (item.isViewed()) {
                    return;
                }
                WSConnect.setEventViewed(mContext, item.getIdEvento(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a reply whose error flag is false changes the item. The local
                            // save keeps the viewed state, and the redraw removes the bold text
                            // and the marker.
                            if (!response.getBoolean("error")) {
                                item.setViewed(true);
                                item.save();
                                notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A reply without a boolean "error" field leaves the event unviewed.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The event stays unviewed, so tapping it again sends the request again.
                        Toast.makeText(mContext, mContext.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the row's child views once, so binding does not search the layout again.
     */
    static class EventViewHolder extends RecyclerView.ViewHolder {
        final View color;
        final TextView time;
        final TextView title;
        final TextView description;
        final View unviewed;

        EventViewHolder(View itemView) {
            super(itemView);
            color = itemView.findViewById(R.id.event_color);
            time = itemView.findViewById(R.id.event_time);
            title = itemView.findViewById(R.id.event_title);
            description = itemView.findViewById(R.id.event_description);
            unviewed = itemView.findViewById(R.id.event_unviewed);
        }
    }
}
