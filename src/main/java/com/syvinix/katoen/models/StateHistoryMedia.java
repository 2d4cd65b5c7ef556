package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo or video attached to a state history entry, served by URL.
 */
@Table(name = "StateHistoryMedia")
public class StateHistoryMedia extends Model {

    @Column(name = "idMedia")
    private int idMedia;
    @Column(name = "idStateHistory")
    private int idStateHistory;
    @Column(name = "url_media")
    private String url_media = "";

    public StateHistoryMedia() {
        super();
    }

    public StateHistoryMedia(JSONObject json) throws JSONException {
        super();
        idMedia = json.getInt("id");
        idStateHistory = json.getInt("state_history_id");
        url_media = json.getString("url_media");
    }

    public int getIdMedia() { return idMedia; }
    public int getIdStateHistory() { return idStateHistory; }
    public String getUrl_media() { return url_media; }
}
