/*
 * Business entity stored as an ActiveAndroid row and built from a server object with "id" and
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
 * A business entity that a Compras complaint is for.
 */
@Table(name = "BusinessEntity")
public class BusinessEntity extends Model {

    /**
     * The server's id, kept apart from the row id that ActiveAndroid's Model manages.
     */
    @Column(name = "idEntity")
    private int idEntity;
    @Column(name = "name")
    private String name = "";

    public BusinessEntity() {
        super();
    }

    /**
     * Both keys are required: getInt and getString throw JSONException when either is missing.
     */
    public BusinessEntity(JSONObject json) throws JSONException {
        super();
        idEntity = json.getInt("id");
        name = json.getString("name");
    }

    public int getIdEntity() { return idEntity; }
    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
