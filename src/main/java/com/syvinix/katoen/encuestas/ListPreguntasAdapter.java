/*
 * Lists the questions of one survey in a RecyclerView, in one of two modes held in mType:
 * answerable cards with selectable options, or results cards with per-option percentages. Both
 * modes reuse the single-question survey card layouts with the date line hidden. The answerable
 * mode also hides the send button. Option clicks write the choice and any free text into the
 * Respuesta models, which callers read back through getData. setData swaps both the list and the
 * mode and rebinds every row.
 */
package com.syvinix.katoen.encuestas;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.R;
import com.syvinix.katoen.models.Pregunta;
import com.syvinix.katoen.models.Respuesta;
import com.syvinix.katoen.utils.Constants;

import java.util.List;

public class ListPreguntasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //region Initializers
    private Context mContext;
    /**
     * Option labels by position, from "A." for answer 0 to "Z." for answer 25.
     */
    private String [] letrasArray;
    /**
     * Mode for every row: ENCUESTA_PENDENT gives answerable cards, and any other value gives
     * results cards.
     */
    private int mType;
    private List<Pregunta> mItems;

    public ListPreguntasAdapter(Context context, List<Pregunta> listItems, int type) {
        mContext = context;
        mItems = listItems;
        letrasArray = new String []{"A", "B", "C", "D", "E", "F", "G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
        mType = type;
    }
    //endregion

    @Override
    public int getItemViewType(int position){
        // Each position is its own view type, so a holder is reused only at the position it was
        // made for, and only in the mode it was made for: mType picks the layout.
        return mType == Constants.ENCUESTA_PENDENT ? 2 * position : 2 * position + 1;

    }

    //region ViewHolder Creation
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The layout is chosen from mType, not from viewType, because viewType only encodes the
        // position.
        switch(mType){
            case Constants.ENCUESTA_PENDENT:
                View pendienteView = LayoutInflater.from(mContext).inflate(R.layout.list_encuesta_item, parent, false);
                return new EncuestasViewHolder(pendienteView);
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
        final Pregunta item = mItems.get(position);


        // Binding dispatches on the same mType, so the holder casts match only if every mode
        // change goes through setData and its refresh.
        switch (mType){
            case Constants.ENCUESTA_PENDENT:
                bindEncuestaPendiente(item, (EncuestasViewHolder) holder);
                break;
            case Constants.ENCUESTA_DONE:
            default:
                bindEncuestaEnviada(item,(EncuestasDoneViewHolder) holder);
                break;
        }
    }

    private void bindEncuestaPendiente(final Pregunta item, @NonNull final EncuestasViewHolder holder) {

        // A question card has no date of its own, so the date line is hidden.
        holder.fecha.setVisibility(View.GONE);

        holder.titulo.setText(item.getTitle());
        holder.progress_encuestas_enviando.setVisibility(View.GONE);
        // The per-card send button is hidden, and the selections stay in the models that getData
        // returns.
        holder.button.setVisibility(View.GONE);
        // Rows are rebuilt on each bind in answer order, so child j of layout_respostes stays
        // matched to answer j for the index-based resets in the click handlers.
        holder.layout_respostes.removeAllViews();
        int i = 0;
        while(i < item.getAnswersList().size()){
            final Respuesta respuesta = item.getAnswersList().get(i);
            final LinearLayout newLayout;
            RespuestasViewHolder holder_intern;

            newLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list_encuesta_option_item, null);
            holder_intern = new RespuestasViewHolder(newLayout);
            holder_intern.index.setText(letrasArray[i]+".");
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

            // A click clears every answer of this question and every row (white, unchecked, text
            // input hidden), then marks only this answer. The choice is single within a question
            // and independent across questions.
            holder_intern.btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    for(int j = 0; j < item.getAnswersList().size(); j++){
                        item.getAnswersList().get(j).setEscogida(false);
                        holder.layout_respostes.getChildAt(j).setBackgroundColor(mContext.getResources().getColor(R.color.white));
                        ((RadioButton) holder.layout_respostes.getChildAt(j).findViewById(R.id.btn_encuesta_option)).setChecked(false);
                        ((LinearLayout) holder.layout_respostes.getChildAt(j).findViewById(R.id.editable_answer_container)).setVisibility(View.GONE);
                    }
                    holder_intern.btn.setChecked(true);
                    respuesta.setEscogida(true);
                    newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_poll));

                    // A free-text answer opens its input and stores each edit in the Respuesta.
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
                    for(int j = 0; j < item.getAnswersList().size(); j++){
                        item.getAnswersList().get(j).setEscogida(false);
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

            // i is advanced before the test, so the last row, e.g. the fourth of 4 where i becomes
            // 4, loses its separator.
            i++;
            if(i == item.getAnswersList().size()){
                holder_intern.separator.setVisibility(View.GONE);
            }

            // A lone or chosen free-text answer is selected and its input opened, with the text
            // typed so far, at bind time.
            if ((item.getAnswersList().size() == 1 || respuesta.isEscogida()) && respuesta.getType() == Constants.RESPUESTA_TYPE_TEXT ){
                holder_intern.btn.setChecked(true);
                respuesta.setEscogida(true);
                newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_poll));
                holder_intern.editable_answer_container.setVisibility(View.VISIBLE);
                holder_intern.editable_answer.setText(respuesta.getText());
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

    private void bindEncuestaEnviada(Pregunta itemPregunta, @NonNull EncuestasDoneViewHolder holder) {

        holder.fecha.setVisibility(View.GONE);

        holder.titulo.setText(itemPregunta.getTitle());
        holder.layout_respostes.removeAllViews();
        int i = 0;
        while(i < itemPregunta.getAnswersList().size()){
            final Respuesta respuesta = itemPregunta.getAnswersList().get(i);
            final LinearLayout newLayout;
            RespuestasDoneViewHolder holder_intern;

            // Rows are freshly inflated each bind, so only chosen rows need a background set.
            newLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list_encuesta_done_option_item, null);
            holder_intern = new RespuestasDoneViewHolder(newLayout);
            holder_intern.index.setText(letrasArray[i]+".");
            holder_intern.texto.setText(respuesta.getTitle());
            // The percentage is truncated by the int cast: 33.9 shows as "33%" and fills the bar
            // to 33.
            holder_intern.porcentaje.setText(((int)respuesta.getPorcentaje() )+ "%");
            holder_intern.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_bar_custom));
            holder_intern.progressBar.setProgress((int)respuesta.getPorcentaje());
            if (respuesta.isEscogida()){
                newLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_poll));
            }
            i++;
            if(i == itemPregunta.getAnswersList().size()){
                holder_intern.separator.setVisibility(View.GONE);
            }
            // For a chosen free-text answer, the text the user gave is shown under the option.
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
        // Item ids come from the question's id and take effect only if stable ids are turned on.
        return mItems.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the live list, so it reflects every choice and every edit made since binding.
     */
    public List<Pregunta> getData(){
        return mItems;
    }

    /**
     * Mode and data change together. Because the view type depends on mType, the full refresh lets
     * RecyclerView create holders with the new mode's layout.
     */
    public void setData(List<Pregunta> newItems, int typeView) {
        mItems = newItems;
        mType = typeView;
        notifyDataSetChanged();
    }

}
