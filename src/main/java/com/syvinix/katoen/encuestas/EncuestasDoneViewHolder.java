/*
 * Holds the date, title and answer-options container of a finished-survey row, found once when the
 * row view is created.
 */
package com.syvinix.katoen.encuestas;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;

public class EncuestasDoneViewHolder extends RecyclerView.ViewHolder {

    TextView fecha;
    TextView titulo;
    LinearLayout layout_respostes;

    public EncuestasDoneViewHolder(View itemView) {
        super(itemView);

        fecha = itemView.findViewById(R.id.txt_data_encuesta_done);
        titulo = itemView.findViewById(R.id.txt_title_encuesta_done);
        layout_respostes = itemView.findViewById(R.id.layout_encuesta_done_options);
    }
}
