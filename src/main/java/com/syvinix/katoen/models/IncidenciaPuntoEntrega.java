/*
 * Delivery point stored as an ActiveAndroid row. Its terminal is supplied by the caller rather
 * than read from the JSON, so points can be saved and later filtered by terminal. toString returns
 * the name.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delivery point of one terminal.
 */
@Table(name = "IncidenciaPuntoEntrega")
public class IncidenciaPuntoEntrega extends Model {

    @Column(name = "idPuntoEntrega")
    private int idPuntoEntrega;
    @Column(name = "name")
    private String name = "";
    /**
     * The column is named terminal_id while the field is idTerminal, so ActiveAndroid query
     * clauses must use terminal_id.
     */
    @Column(name = "terminal_id")
    private int idTerminal;

    public IncidenciaPuntoEntrega() {
        super();
    }

    /**
     * "id" and "name" are required, while idTerminal is stored exactly as passed in.
     */
    public IncidenciaPuntoEntrega(JSONObject json, int idTerminal) throws JSONException {
        super();
        idPuntoEntrega = json.getInt("id");
        name = json.getString("name");
        this.idTerminal = idTerminal;
    }

    public int getIdPuntoEntrega() { return idPuntoEntrega; }
    public String getName() { return name; }
    public int getIdTerminal() { return idTerminal; }

    @Override
    public String toString() { return name; }
}
