/*
 * Caches the views of one answerable option row, each looked up once by id from the given view:
 * the row layout, the letter and text, the selection radio button, a separator, and a container
 * with a text field for a typed answer. Fields are package-private so code in the same package
 * reads them directly, and the no-argument constructor leaves them all null.
 */
package com.syvinix.katoen.encuestas;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvinix.katoen.R;

public class RespuestasViewHolder {
    RelativeLayout layout_option_item;
    TextView index, texto;
    RadioButton btn;
    View separator;

    LinearLayout editable_answer_container;
    EditText editable_answer;

    public RespuestasViewHolder() {}

    public RespuestasViewHolder(View v) {
        this.layout_option_item = v.findViewById(R.id.layout_option_item);
        this.index = v.findViewById(R.id.txt_encuesta_option_letter);
        this.texto = v.findViewById(R.id.txt_encuesta_option_title);
        this.btn = v.findViewById(R.id.btn_encuesta_option);
        this.separator = v.findViewById(R.id.separator);
        this.editable_answer_container = v.findViewById(R.id.editable_answer_container);
        this.editable_answer = v.findViewById(R.id.editable_answer);
    }
}
