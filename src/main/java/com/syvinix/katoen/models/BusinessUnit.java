/*
 * Business unit stored as an ActiveAndroid row and built from a server object with "id" and
 * "name". toString returns the name, so any list or spinner that relies on toString shows it
 * directly.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business unit that a Tiquet complaint is charged to.
 */
@Table(name = "BusinessUnit")
public class BusinessUnit extends Model {

    /**
     * The server's id, kept apart from the row id that ActiveAndroid's Model manages.
     */
    @Column(name = "idUnit")
    private int idUnit;
    @Column(name = "name")
    private String name = "";

    public BusinessUnit() {
        super();
    }

    /**
     * Both keys are required: getInt and getString throw JSONException when either is missing.
     */
    public BusinessUnit(JSONObject json) throws JSONException {
        super();
        idUnit = json.getInt("id");
        name = json.getString("name");
    }

    public int getIdUnit() { return idUnit; }
    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
