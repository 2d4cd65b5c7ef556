package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An answer of a question: type 1 a choice, type 2 free text; whether I chose it and its share
 * of the answers in percent.
 */
@Table(name = "Respuesta")
public class Respuesta extends Model {

    @Column(name = "idRespuesta")
    private int idRespuesta;
    @Column(name = "idPregunta")
    private int idPregunta;
    @Column(name = "title")
    private String title = "";
    @Column(name = "type")
    private int type;
    @Column(name = "escogida")
    private boolean escogida;
    @Column(name = "porcentaje")
    private double porcentaje;
    @Column(name = "text")
    private String text;

    public Respuesta() {
        super();
    }

    public Respuesta(JSONObject json) throws JSONException {
        super();
        idRespuesta = json.getInt("id");
        idPregunta = json.getInt("question_id");
        title = json.getString("title");
        type = json.getInt("type");
        escogida = json.optInt("chosen_by_me") != 0;
        porcentaje = json.optDouble("percentage", 0);
    }

    public int getIdRespuesta() { return idRespuesta; }
    public int getIdPregunta() { return idPregunta; }
    public String getTitle() { return title; }
    public int getType() { return type; }
    public boolean isEscogida() { return escogida; }
    public void setEscogida(boolean escogida) { this.escogida = escogida; }
    public double getPorcentaje() { return porcentaje; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
