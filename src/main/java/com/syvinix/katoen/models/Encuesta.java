/*
 * ActiveAndroid model for a survey, stored in the Encuesta table and built from a server JSON
 * object. The JSON constructor reads integer flags as booleans and parses end_date with
 * DateFormatHelper's server format. The question list exists only in memory; DatabaseHelper saves
 * its contents and attaches it again when surveys are loaded.
 */
package com.syvinix.katoen.models;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.syvinix.katoen.utils.DateFormatHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Encuesta")
public class Encuesta extends Model {

    private String JSON_PARSER_ID = "id";
    private String JSON_PARSER_PREGUNTA = "title";
    private String JSON_PARSER_VENCIDA = "expired";
    private String JSON_PARSER_END_DATE = "end_date";
    private String JSON_PARSER_ENVIADA = "answered_by_me";
    private String JSON_PARSER_ANONYMOUS = "anonymous";
    private String JSON_PARSER_SIMPLE = "simple";

    /**
     * The server id, stored as the idEncuesta column and used by DatabaseHelper to match
     * questions. It is separate from the row id that ActiveAndroid's Model keeps.
     */
    @Column(name = "idEncuesta")
    private int id;
    @Column(name = "title")
    private String title;
    @Column(name = "expired")
    private boolean expired;
    @Column(name = "endDateEncuesta")
    private Date endDate;
    @Column(name = "anonymous")
    private boolean anonymous;
    @Column(name = "enviada")
    private boolean enviada;
    @Column(name = "simple")
    private boolean simple;

    private List<Pregunta> questionsList = new ArrayList<>();

    public Encuesta() {
        super();
    }

    public Encuesta(JSONObject jsonObject) {
        try {
            id = jsonObject.getInt(JSON_PARSER_ID);
            title = jsonObject.getString(JSON_PARSER_PREGUNTA);
            // Any non-zero value counts as true, so 1 or 2 give true and 0 gives false. The same
            // rule applies to the anonymous, enviada and simple flags.
            expired = jsonObject.getInt(JSON_PARSER_VENCIDA) != 0;
            String stringDate = jsonObject.getString(JSON_PARSER_END_DATE);
            endDate = DateFormatHelper.getDateFromString(DateFormatHelper.FORMATO_FROM_SERVER,stringDate);
            anonymous = jsonObject.getInt(JSON_PARSER_ANONYMOUS) != 0;
            enviada = jsonObject.getInt(JSON_PARSER_ENVIADA) != 0;
            simple = jsonObject.getInt(JSON_PARSER_SIMPLE) != 0;
        } catch (JSONException e) {
            Log.v("KATOEN", "Exception[" + e + "]");
        }
    }

    public int getIdEncuesta() {
        return id;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isEnviada() {
        return enviada;
    }

    public void setEnviada(boolean enviada) {
        this.enviada = enviada;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public List<Pregunta> getQuestionsList() {
        return questionsList;
    }

    /**
     * Replaces the list reference; DatabaseHelper uses this to attach questions loaded from the
     * database.
     */
    public void setQuestionsList(List<Pregunta> questionsList) {
        this.questionsList = questionsList;
    }

    public void addQuestion(Pregunta pregunta) {
        questionsList.add(pregunta);
    }

    public boolean isSimple() {
        return simple;
    }
}
