/*
 * Caches the views of a pending survey row: date, title, send button, answer-options container and
 * a progress bar. They are looked up once at construction for the adapter to fill and toggle
 * during binding.
 */
package com.syvinix.katoen.encuestas;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;

public class EncuestasViewHolder extends RecyclerView.ViewHolder {

    TextView fecha;
    TextView titulo;
    TextView button;
    LinearLayout layout_respostes;
    ProgressBar progress_encuestas_enviando;

    public EncuestasViewHolder(View itemView) {
        super(itemView);

        fecha = itemView.findViewById(R.id.txt_data_encuesta);
        titulo = itemView.findViewById(R.id.txt_title_encuesta);
        button = itemView.findViewById(R.id.btn_encuesta_enviar);
        layout_respostes = itemView.findViewById(R.id.layout_encuesta_options);
        progress_encuestas_enviando = itemView.findViewById(R.id.progress_encuestas_enviando);
    }
}
