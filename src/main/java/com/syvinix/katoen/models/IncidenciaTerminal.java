package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A terminal with its position, so that the nearest one can be offered.
 */
@Table(name = "IncidenciaTerminal")
public class IncidenciaTerminal extends Model {

    @Column(name = "idTerminal")
    private int idTerminal;
    @Column(name = "name")
    private String name = "";
    @Column(name = "latitude")
    private double latitude;
    @Column(name = "longitude")
    private double longitude;

    public IncidenciaTerminal() {
        super();
    }

    public IncidenciaTerminal(JSONObject json) throws JSONException {
        super();
        idTerminal = json.getInt("id");
        name = json.getString("name");
        latitude = json.getDouble("latitude");
        longitude = json.getDouble("longitude");
    }

    /**
     * Metres between this terminal and the given point (haversine on the Earth's mean radius),
     * with the height difference elevation1 - elevation2 taken into account.
     */
    public double distance(double lat, double lon, int elevation1, int elevation2) {
        final double earthRadius = 6371000;
        double latDistance = Math.toRadians(lat - latitude);
        double lonDistance = Math.toRadians(lon - longitude);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double flat = earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double height = elevation1 - elevation2;
        return Math.sqrt(flat * flat + height * height);
    }

    public int getIdTerminal() { return idTerminal; }
    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
