/*
 * Poll question stored as an ActiveAndroid row with its poll id. Its answers are held in a list
 * that is not a column, so the list is empty after loading until answers are added with addAnswer
 * or replaced with setAnswersList.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question of a poll, with its answers.
 */
@Table(name = "Pregunta")
public class Pregunta extends Model {

    @Column(name = "idPregunta")
    private int idPregunta;
    @Column(name = "idEncuesta")
    private int idEncuesta;
    @Column(name = "title")
    private String title = "";

    /**
     * Not persisted; it starts empty and only grows through addAnswer.
     */
    private List<Respuesta> answersList = new ArrayList<>();

    public Pregunta() {
        super();
    }

    public Pregunta(JSONObject json) throws JSONException {
        super();
        idPregunta = json.getInt("id");
        // "id", "poll_id" and "title" are required, and answers are never read from this JSON.
        idEncuesta = json.getInt("poll_id");
        title = json.getString("title");
    }

    public int getIdPregunta() { return idPregunta; }
    public int getIdEncuesta() { return idEncuesta; }
    public String getTitle() { return title; }
    public List<Respuesta> getAnswersList() { return answersList; }
    /**
     * Keeps the given list itself, so later addAnswer calls also add to the caller's list.
     */
    public void setAnswersList(List<Respuesta> answersList) { this.answersList = answersList; }
    public void addAnswer(Respuesta respuesta) { answersList.add(respuesta); }
}
