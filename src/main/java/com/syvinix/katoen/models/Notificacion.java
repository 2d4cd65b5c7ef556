/*
 * News item stored as an ActiveAndroid row and built from a server object. It has a title, a body,
 * an optional image URL and a creation date parsed with the server date format.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.syvinix.katoen.utils.DateFormatHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news item; urlImage is "" when it has no image.
 */
@Table(name = "Notificacion")
public class Notificacion extends Model {

    @Column(name = "idNotificacion")
    private int idNotificacion;
    @Column(name = "titulo")
    private String titulo = "";
    @Column(name = "cuerpo")
    private String cuerpo = "";
    @Column(name = "urlImage")
    private String urlImage = "";
    @Column(name = "date")
    private Date date;

    public Notificacion() {
        super();
    }

    public Notificacion(JSONObject json) throws JSONException {
        super();
        // "id", "title", "body" and "created_at" are all required and throw JSONException when
        // missing.
        idNotificacion = json.getInt("id");
        titulo = json.getString("title");
        cuerpo = json.getString("body");
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // gives "", and callers can test isEmpty.
        urlImage = json.isNull("url_image") ? "" : json.getString("url_image");
        date = DateFormatHelper.getDateFromString(DateFormatHelper.FORMATO_FROM_SERVER, json.getString("created_at"));
    }

    public String getTitulo() { return titulo; }
    public String getCuerpo() { return cuerpo; }
    public String getUrlImage() { return urlImage; }
    public Date getDate() { return date; }
}
