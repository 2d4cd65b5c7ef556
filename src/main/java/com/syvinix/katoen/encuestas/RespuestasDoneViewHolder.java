/*
 * Holds direct references to the views of one answered option row: letter, text, percentage,
 * progress bar, separator, and a container with the user's own answer. The View constructor looks
 * up each view once by id, and the empty constructor leaves every field null.
 */
package com.syvinix.katoen.encuestas;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvinix.katoen.R;

public class RespuestasDoneViewHolder {
    TextView index, texto, porcentaje;
    ProgressBar progressBar;
    View separator;

    LinearLayout your_answer_container;
    TextView your_answer;

    public RespuestasDoneViewHolder(){}

    public RespuestasDoneViewHolder(View v) {
        this.index = v.findViewById(R.id.txt_encuesta_done_option_letter);
        this.texto = v.findViewById(R.id.txt_encuesta_done_option_title);
        this.porcentaje = v.findViewById(R.id.txt_encuesta_done_option_percent);
        this.progressBar = v.findViewById(R.id.progressbar_encuesta_done_option);
        this.separator = v.findViewById(R.id.separator_done);
        this.your_answer_container = v.findViewById(R.id.your_answer_container);
        this.your_answer = v.findViewById(R.id.your_answer);
    }
}
