/*
 * Holds the views of one complaint row so that an adapter can fill them without looking them up
 * again. The constructor finds each field once in the inflated row by its layout id. A caller then
 * writes the texts, the two icons, the separator and the resolution block straight through the
 * public fields.
 */
package com.syvinix.katoen.incidencias;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;

public class IncidenciaViewHolder extends RecyclerView.ViewHolder {

    public TextView dateDay;
    public TextView dateHour;
    public TextView itemId;
    public TextView itemCategory;
    public TextView itemNumLabel;
    public TextView itemTerminal;
    public TextView itemDescription;
    public TextView itemEstado;
    public ImageView icon_asigned;
    public ImageView icon_urgent;
    public View view_separator;
    public LinearLayout resolutionContainer;
    public TextView resolutionTitle;
    public TextView resolutionText;

    /**
     * Every lookup searches only itemView, so the row layout must contain each of these ids. A
     * missing id leaves that field null, and any later write through it throws a
     * NullPointerException.
     */
    public IncidenciaViewHolder(View itemView) {
        super(itemView);
        dateDay = itemView.findViewById(R.id.dateDayText);
        dateHour = itemView.findViewById(R.id.dateHourText);
        itemNumLabel = itemView.findViewById(R.id.item_num_label);
        itemId = itemView.findViewById(R.id.item_incidencia);
        itemCategory = itemView.findViewById(R.id.item_category);
        itemTerminal = itemView.findViewById(R.id.item_terminal);
        itemDescription = itemView.findViewById(R.id.item_description);
        itemEstado = itemView.findViewById(R.id.item_estado);
        icon_asigned = itemView.findViewById(R.id.icon_asignado);
        icon_urgent = itemView.findViewById(R.id.icon_urgent);
        view_separator = itemView.findViewById(R.id.view_separator);
        resolutionContainer = itemView.findViewById(R.id.resolution_container);
        resolutionTitle = itemView.findViewById(R.id.resolution_title);
        resolutionText = itemView.findViewById(R.id.resolution_text);
    }
}
