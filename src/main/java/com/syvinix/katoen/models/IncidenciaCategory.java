/*
 * Complaint category stored as an ActiveAndroid row and built from a server object with "id" and
 * "name". toString returns the name for display.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A complaint category; 15 and 18 have forms of their own.
 */
@Table(name = "IncidenciaCategory")
public class IncidenciaCategory extends Model {

    @Column(name = "idCategory")
    private int idCategory;
    @Column(name = "name")
    private String name = "";

    public IncidenciaCategory() {
        super();
    }

    /**
     * Both keys are required and throw JSONException when missing.
     */
    public IncidenciaCategory(JSONObject json) throws JSONException {
        super();
        idCategory = json.getInt("id");
        name = json.getString("name");
    }

    public int getIdCategory() { return idCategory; }
    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
