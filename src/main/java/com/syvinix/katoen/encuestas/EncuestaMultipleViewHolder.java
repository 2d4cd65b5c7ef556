/*
 * Looks up one survey row's date, title, open button and container views once, so binding code can
 * reuse them without searching the layout again.
 */
package com.syvinix.katoen.encuestas;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;

public class EncuestaMultipleViewHolder extends RecyclerView.ViewHolder {

    TextView fecha;
    TextView titulo;
    TextView button;
    LinearLayout container;

    public EncuestaMultipleViewHolder(View itemView, ListEncuestasAdapter mAdapter) {
        super(itemView);

        fecha = itemView.findViewById(R.id.txt_data_encuesta);
        titulo = itemView.findViewById(R.id.txt_title_encuesta);
        button = itemView.findViewById(R.id.btn_encuesta_open);
        container = itemView.findViewById(R.id.container);
    }
}
