package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a terminal with one of its zones, from the zone's "pivot" object.
 */
@Table(name = "Terminal_Zone")
public class Terminal_Zone extends Model {

    @Column(name = "idTerminal")
    private int idTerminal;
    @Column(name = "idZone")
    private int idZone;

    public Terminal_Zone() {
        super();
    }

    public Terminal_Zone(JSONObject pivot) throws JSONException {
        super();
        idTerminal = pivot.getInt("terminal_id");
        idZone = pivot.getInt("zone_id");
    }

    public int getIdTerminal() { return idTerminal; }
    public int getIdZone() { return idZone; }
}
