package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A complaint state with its display name and colour (#RRGGBB).
 */
@Table(name = "State")
public class State extends Model {

    @Column(name = "idState")
    private int idState;
    @Column(name = "name")
    private String name = "";
    @Column(name = "color")
    private String color = "#000000";

    public State() {
        super();
    }

    public State(JSONObject json) throws JSONException {
        super();
        idState = json.getInt("id");
        name = json.getString("name");
        color = json.getString("color");
    }

    public int getIdState() { return idState; }
    public String getName() { return name; }
    public String getColor() { return color; }

    @Override
    public String toString() { return name; }
}
