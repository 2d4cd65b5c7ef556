/*
 * Binds each Incidencia to a list row showing its date, time, id, category, terminal, description,
 * state name and colour, and assigned and urgent icons. For completed complaints, the row also
 * shows the resolution text found in the state history. Tapping a row starts IncidenciaDetail for
 * a result, with the complaint's id as an extra.
 */
package com.syvinix.katoen.incidencias;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.models.StateHistory;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.DateFormatHelper;

import java.util.List;
import java.util.Locale;

/**
 * One row per complaint, as DatabaseHelper.getAllIncidencias fills them. A tap opens its detail
 * through the activity, so that MainActivity hands the result back to the fragment.
 */
public class ListIncidenciasAdapter extends RecyclerView.Adapter<IncidenciaViewHolder> {

    private final Context mContext;
    /**
     * Replaced as a whole by setData. It must not be null, since getItemCount reads its size.
     */
    private List<Incidencia> mItems;

    public ListIncidenciasAdapter(Context context, List<Incidencia> items) {
        mContext = context;
        mItems = items;
    }

    public void setData(List<Incidencia> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public IncidenciaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new IncidenciaViewHolder(LayoutInflater.from(mContext).inflate(R.layout.incidencia_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull IncidenciaViewHolder holder, int position) {
        final Incidencia item = mItems.get(position);
        // The app's configured locale, used for both the day and hour formats.
        Locale locale = mContext.getResources().getConfiguration().locale;
        if (item.getDate() != null) {
            holder.dateDay.setText(DateFormatHelper.getFormattedDateFromDate(locale, item.getDate(), DateFormatHelper.FORMATO_INCIDENCIA_ITEM_DAY));
            holder.dateHour.setText(DateFormatHelper.getFormattedDateFromDate(locale, item.getDate(), DateFormatHelper.FORMATO_INCIDENCIA_ITEM_HOUR));
        }
        holder.itemId.setText(String.valueOf(item.getIdIncidencia()));
        // A missing category or terminal shows as empty text.
        holder.itemCategory.setText(item.getCategory() != null ? item.getCategory().getName() : "");
        holder.itemTerminal.setText(item.getTerminal() != null ? item.getTerminal().getName() : "");
        holder.itemDescription.setText(item.getDescription());
        if (item.getCurrentState() != null) {
            holder.itemEstado.setText(item.getCurrentState().getName());
            // The state's colour must be a string that Color.parseColor accepts, or it throws.
            holder.itemEstado.setTextColor(Color.parseColor(item.getCurrentState().getColor()));
        } else {
            holder.itemEstado.setText("");
        }
        holder.icon_asigned.setVisibility(item.getAssignedToMySelf() ? View.VISIBLE : View.GONE);
        holder.icon_urgent.setVisibility(item.getUrgent() ? View.VISIBLE : View.GONE);

        // A completed complaint shows the text given when it was completed (histories are newest
        // first, so the first completion entry is the current one).
        String resolution = null;
        // Both the general and the shopping completed states count as completed.
        if (item.getActualState() == Constants.COMPLAINTS_STATE_COMPLETED
                || item.getActualState() == Constants.COMPLAINTS_SHOPPPING_STATE_COMPLETED) {
            for (StateHistory stateHistory : item.getListStates()) {
                // The first entry whose state equals the current one is used.
                if (stateHistory.getIdState() == item.getActualState()) {
                    resolution = stateHistory.getDescription();
                    break;
                }
            }
        }
        // A null or empty resolution hides the whole container.
        holder.resolutionContainer.setVisibility(resolution != null && !resolution.isEmpty() ? View.VISIBLE : View.GONE);
        holder.resolutionText.setText(resolution);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast below requires the adapter's context to be an Activity.
                Intent intent = new Intent(mContext, IncidenciaDetail.class);
                intent.putExtra(Constants.EXTRA_INCIDENCIA_ID, item.getIdIncidencia());
                ((Activity) mContext).startActivityForResult(intent, Constants.REQUEST_CODE_ASSIGNED_INCIDENCIA);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
