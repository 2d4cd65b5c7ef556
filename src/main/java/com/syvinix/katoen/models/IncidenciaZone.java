/*
 * Zone stored as an ActiveAndroid row and built from a server object with "id" and "name".
 * toString returns the name for display.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A zone of the terminals.
 */
@Table(name = "IncidenciaZone")
public class IncidenciaZone extends Model {

    @Column(name = "idZone")
    private int idZone;
    @Column(name = "name")
    private String name = "";

    public IncidenciaZone() {
        super();
    }

    public IncidenciaZone(JSONObject json) throws JSONException {
        super();
        // Both keys are required and throw JSONException when missing.
        idZone = json.getInt("id");
        name = json.getString("name");
    }

    public int getIdZone() { return idZone; }
    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
