/*
 * Shows a list of surveys in a RecyclerView, using one of three row layouts for each survey. A
 * survey with a single question (isSimple) appears either as an answerable card, whose option rows
 * are built at bind time, or, once it is expired or sent, as a results card with per-option
 * percentages. A survey with several questions gets a summary card that opens the EncuestaMultiple
 * screen. getItemViewType and onBindViewHolder make the same three-way test, so the holder cast
 * during binding matches the holder created for that type. Option clicks write the chosen flag and
 * free text straight into the Respuesta models, and the send button hands the whole survey to
 * SendEncuestaListener.
 */
package com.syvinix.katoen.encuestas;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;
import com.syvinix.katoen.models.Encuesta;
import com.syvinix.katoen.models.Pregunta;
import com.syvinix.katoen.models.Respuesta;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.DateFormatHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ListEncuestasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //region Initializers
    private Context mContext;
    /**
     * Option labels by position: answer 0 is shown as "A.", answer 1 as "B.", and so on up to "Z."
     * for answer 25.
     */
    private String [] letrasArray;
    /**
     * Surveys behind the list. setData replaces the whole list, and the option click handlers
     * change the Respuesta objects inside it in place.
     */
    private List<Encuesta> mItems;
    /**
     * Receives a single-question survey when its send button passes validation. The receiver
     * decides how the survey is submitted.
     */
    private SendEncuestaListener listener;

    public ListEncuestasAdapter(Context context, List<Encuesta> listItems, SendEncuestaListener listener) {
        mContext = context;
        mItems = listItems;
        this.listener = listener;
        letrasArray = new String []{"A", "B", "C", "D", "E", "F", "G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    }
    //endregion

    @Override
    public int getItemViewType(int position){
        // There are three outcomes. A simple survey that is expired or already sent maps to
        // ENCUESTA_DONE, a simple survey still open maps to ENCUESTA_PENDENT, and any non-simple
        // survey maps to ENCUESTA_MULTIPLE. onBindViewHolder repeats this test, so both must
        // change together.
        Encuesta item = mItems.get(position);
        if(item.isSimple()) {
            if(item.isExpired() || item.isEnviada()) {
                return Constants.ENCUESTA_DONE;
            } else {
                return Constants.ENCUESTA_PENDENT;
            }

        } else {
            return Constants.ENCUESTA_MULTIPLE;
        }


    }

    //region ViewHolder Creation
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflates the layout for the type returned by getItemViewType. Any unknown type falls
        // through to the done layout.
        switch(viewType){
            case Constants.ENCUESTA_PENDENT:
                View pendienteView = LayoutInflater.from(mContext).inflate(R.layout.list_encuesta_item, parent, false);
                return new EncuestasViewHolder(pendienteView);

            case Constants.ENCUESTA_MULTIPLE:
                View multipleView = LayoutInflater.from(mContext).inflate(R.layout.list_encuesta_multiple_item, parent, false);
                return new EncuestaMultipleViewHolder(multipleView,this);

            case Constants.ENCUESTA_DONE:
            default:
                View doneView = LayoutInflater.from(mContext).inflate(R.layout.list_encuesta_done_item, parent, false);
                return new EncuestasDoneViewHolder(doneView);
        }

    }
    //endregion
    //region Binding Methods
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding re-derives the row kind from the model rather than from the holder. If a
        // survey's expired or sent state changes, a notify call must follow, or these casts meet a
        // holder of another type.
        final Encuesta item = mItems.get(position);
        if(item.isSimple()) {
            if(item.isExpired() || item.isEnviada()) {
                bindEncuestaEnviada(item,(EncuestasDoneViewHolder) holder);
            } else {
                bindEncuestaPendiente(item, (EncuestasViewHolder) holder);
            }
        } else {
            bindMultipleEncuesta(item, (EncuestaMultipleViewHolder)holder);
        }

    }

    private void bindMultipleEncuesta(final Encuesta item, final EncuestaMultipleViewHolder holder){
        Locale currentLocale = mContext.getResources().getConfiguration().locale;
        String fecha;

        // The year is shown only when the end date falls in a different calendar year from now.
        // The end date's year is formatted with FORMATO_ANYO and parsed as an int, so the format
        // must yield digits only. A date in the current year gets the shorter
        // FORMATO_NOTIFICACION_NO_ANYO form.
        if ((Calendar.getInstance().get(Calendar.YEAR)) != Integer.parseInt(DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_ANYO))){
            fecha = DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_NOTIFICACION_ANYO);
        } else {
            fecha = DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_NOTIFICACION_NO_ANYO);
        }

        // The prefix tells an ended survey from an open one. An end time already passed picks
        // txt_fecha_done_encuesta, otherwise txt_fecha_encuesta is used; either is joined to the
        // date with one space.
        if(System.currentTimeMillis() > item.getEndDate().getTime()){
            holder.fecha.setText(mContext.getString(R.string.txt_fecha_done_encuesta) + " " + fecha);
        }else{
            holder.fecha.setText(mContext.getString(R.string.txt_fecha_encuesta) + " " + fecha);
        }
        holder.titulo.setText(item.getTitle());

        // The whole card opens the multi-question screen, and only the survey id travels in the
        // Intent extra.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,EncuestaMultiple.class);
                intent.putExtra(Constants.EXTRA_ENCUESTA_ID, item.getIdEncuesta());
                mContext.startActivity(intent);
            }
        });

    }

    private void bindEncuestaPendiente(final Encuesta item, @NonNull final EncuestasViewHolder holder) {
        // Only the first question is shown and answered, and the card title is that question's
        // title, not the survey's.
        final Pregunta itemPregunta = item.getQuestionsList().get(0);
        Locale currentLocale = mContext.getResources().getConfiguration().locale;
        String fecha;
        // Same year test and date prefix as in bindMultipleEncuesta.
        if ((Calendar.getInstance().get(Calendar.YEAR)) != Integer.parseInt(DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_ANYO))){
            fecha = DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_NOTIFICACION_ANYO);
        } else {
            fecha = DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_NOTIFICACION_NO_ANYO);
        }

        if(System.currentTimeMillis() > item.getEndDate().getTime()){
            holder.fecha.setText(mContext.getString(R.string.txt_fecha_done_encuesta) + " " + fecha);
        }else{
            holder.fecha.setText(mContext.getString(R.string.txt_fecha_encuesta) + " " + fecha);
        }

        holder.titulo.setText(itemPregunta.getTitle());
        // Binding resets the sending state: progress hidden and send button shown. This undoes the
        // swap the send click makes when a holder is recycled.
        holder.progress_encuestas_enviando.setVisibility(View.GONE);
        holder.button.setVisibility(View.VISIBLE);

        holder.button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Get Respuesta Seleccionada o otros
                Respuesta escogida = null;

                // Scans every answer and keeps the last one flagged escogida, so if two were
                // flagged the later one wins. The option handlers below clear all flags before
                // setting one.
                for(int j = 0; j < itemPregunta.getAnswersList().size(); j++){
                    if (itemPregunta.getAnswersList().get(j).isEscogida()) {
                        escogida = itemPregunta.getAnswersList().get(j);
                    }
                }

                if (escogida != null) {
                    // Type 2 is the free-text answer. Null text and text typed and then fully
                    // erased are both rejected.
                    if (escogida.getType() == Constants.RESPUESTA_TYPE_TEXT && (escogida.getText() == null || escogida.getText().isEmpty())) {
                        Toast.makeText(mContext,"Otros Vacio...", Toast.LENGTH_SHORT).show();
                    } else {
                        // INVISIBLE rather than GONE keeps the button's space, so the card keeps
                        // its size while the progress bar shows.
                        holder.progress_encuestas_enviando.setVisibility(View.VISIBLE);
                        holder.button.setVisibility(View.INVISIBLE);
                        // The listener receives the whole survey, whose Respuesta objects carry
                        // the choice and any typed text.
                        listener.enviaEncuesta(item);
                    }
                } else {
                    // No answer is flagged, so nothing is sent and a toast asks for a choice.
                    Toast.makeText(mContext,mContext.getString(R.string.txt_noselected_encuesta), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Option rows are rebuilt on every bind. Clearing first keeps child j of layout_respostes
        // matched to answer j, which the click handlers rely on when they reset rows by index.
        holder.layout_respostes.removeAllViews();
        int i = 0;
        while(i < itemPregunta.getAnswersList().size()){
            final Respuesta respuesta = itemPregunta.getAnswersList().get(i);
            final LinearLayout newLayout;
            RespuestasViewHolder holder_intern;

            newLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list_encuesta_option_item, null);
            holder_intern = new RespuestasViewHolder(newLayout);
            // The row's position picks its label, e.g. the third answer (i = 2) reads "C.".
            holder_intern.index.setText(letrasArray[i] + ".");
            holder_intern.texto.setText(respuesta.getTitle());
            // An answer already chosen in the model is drawn with separator_encuesta, while a
            // fresh click uses selected_poll.
            if (respuesta.isEscogida()) {
                newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.separator_encuesta));
                holder_intern.btn.setChecked(true);
            } else {
                newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                holder_intern.btn.setChecked(false);
            }

            // A click on the radio button first clears every answer and every row (white
            // background, unchecked, text input hidden), then marks only this answer. This keeps a
            // single choice in both the model and the views.
            holder_intern.btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    for(int j = 0; j < itemPregunta.getAnswersList().size(); j++){
                        itemPregunta.getAnswersList().get(j).setEscogida(false);
                        holder.layout_respostes.getChildAt(j).setBackgroundColor(mContext.getResources().getColor(R.color.white));
                        ((RadioButton) holder.layout_respostes.getChildAt(j).findViewById(R.id.btn_encuesta_option)).setChecked(false);
                        ((LinearLayout) holder.layout_respostes.getChildAt(j).findViewById(R.id.editable_answer_container)).setVisibility(View.GONE);
                    }
                    holder_intern.btn.setChecked(true);
                    respuesta.setEscogida(true);
                    newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_poll));

                    // A free-text answer opens its input and copies each edit into the Respuesta,
                    // which is the text the send check reads.
                    if (respuesta.getType() == Constants.RESPUESTA_TYPE_TEXT) {
                        holder_intern.editable_answer_container.setVisibility(View.VISIBLE);
                        holder_intern.editable_answer.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                respuesta.setText(s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                }
            });

            // Tapping anywhere on the row does the same as tapping its radio button.
            holder_intern.layout_option_item.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    for(int j = 0; j < itemPregunta.getAnswersList().size(); j++){
                        itemPregunta.getAnswersList().get(j).setEscogida(false);
                        holder.layout_respostes.getChildAt(j).setBackgroundColor(mContext.getResources().getColor(R.color.white));
                        ((RadioButton) holder.layout_respostes.getChildAt(j).findViewById(R.id.btn_encuesta_option)).setChecked(false);
                        ((LinearLayout) holder.layout_respostes.getChildAt(j).findViewById(R.id.editable_answer_container)).setVisibility(View.GONE);
                    }
                    holder_intern.btn.setChecked(true);
                    respuesta.setEscogida(true);
                    newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_poll));

                    if (respuesta.getType() == Constants.RESPUESTA_TYPE_TEXT) {
                        holder_intern.editable_answer_container.setVisibility(View.VISIBLE);
                        holder_intern.editable_answer.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                respuesta.setText(s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                }
            });

            // i is advanced before the test, so i equal to the size means this row is the last.
            // With 3 answers, the third row sets i to 3 and loses its separator.
            i++;
            if(i == itemPregunta.getAnswersList().size()){
                holder_intern.separator.setVisibility(View.GONE);
            }

            // When the only answer is free text, it is selected and its input opened at bind time,
            // so the user can type without clicking first.
            if (itemPregunta.getAnswersList().size() == 1 && respuesta.getType() == Constants.RESPUESTA_TYPE_TEXT ){
                holder_intern.btn.setChecked(true);
                respuesta.setEscogida(true);
                newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_poll));
                holder_intern.editable_answer_container.setVisibility(View.VISIBLE);
                holder_intern.editable_answer.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        respuesta.setText(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            holder.layout_respostes.addView(newLayout);
        }

    }

    private void bindEncuestaEnviada(Encuesta item, @NonNull EncuestasDoneViewHolder holder) {
        // The results card also shows only the first question.
        Pregunta itemPregunta = item.getQuestionsList().get(0);
        Locale currentLocale = mContext.getResources().getConfiguration().locale;
        String fecha;

        if ((Calendar.getInstance().get(Calendar.YEAR)) != Integer.parseInt(DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_ANYO))){
            fecha = DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_NOTIFICACION_ANYO);
        } else {
            fecha = DateFormatHelper.getFormattedDateFromDate(currentLocale, item.getEndDate(), DateFormatHelper.FORMATO_NOTIFICACION_NO_ANYO);
        }

        if(System.currentTimeMillis() > item.getEndDate().getTime()){
            holder.fecha.setText(mContext.getString(R.string.txt_fecha_done_encuesta) + " " + fecha);
        }else{
            holder.fecha.setText(mContext.getString(R.string.txt_fecha_encuesta) + " " + fecha);
        }
        holder.titulo.setText(itemPregunta.getTitle());
        holder.layout_respostes.removeAllViews();
        int i = 0;
        while(i < itemPregunta.getAnswersList().size()){
            final Respuesta respuesta = itemPregunta.getAnswersList().get(i);
            final LinearLayout newLayout;
            RespuestasDoneViewHolder holder_intern;

            newLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list_encuesta_done_option_item, null);
            holder_intern = new RespuestasDoneViewHolder(newLayout);
            holder_intern.index.setText(letrasArray[i]+".");
            holder_intern.texto.setText(respuesta.getTitle());
            // The percentage is truncated, not rounded: 66.7 shows as "66%" and fills the bar to
            // 66.
            holder_intern.porcentaje.setText(((int)respuesta.getPorcentaje() )+ "%");
            holder_intern.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_bar_custom));
            holder_intern.progressBar.setProgress((int)respuesta.getPorcentaje());
            // Rows are freshly inflated on each bind, so rows that were not chosen need no
            // background reset.
            if (respuesta.isEscogida()){
                newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_poll));
            }
            i++;
            if(i == itemPregunta.getAnswersList().size()){
                holder_intern.separator.setVisibility(View.GONE);
            }
            // For a chosen free-text answer, the user's own text is shown under the option.
            if (respuesta.getType() == Constants.RESPUESTA_TYPE_TEXT) {

                if (respuesta.isEscogida()){
                    holder_intern.your_answer_container.setVisibility(View.VISIBLE);
                    holder_intern.your_answer.setText(respuesta.getText());
                }
            }


            holder.layout_respostes.addView(newLayout);
        }
    }

    //endregion
    @Override
    public long getItemId(int position) {
        // Item ids come from the model's id. RecyclerView uses them only when stable ids are
        // turned on for the adapter.
        return mItems.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setData(List<Encuesta> newItems) {
        // The new list replaces the old reference and every row is rebound, with no diffing.
        mItems = newItems;
        notifyDataSetChanged();
    }
    /**
     * Callback for sending a pending single-question survey. It is called only after an answer is
     * chosen and, for a free-text answer, after non-empty text is entered.
     */
    public interface SendEncuestaListener {
        void enviaEncuesta(Encuesta item);
    }
}
