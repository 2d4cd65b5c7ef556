package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.syvinix.katoen.utils.DateFormatHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One state change of a complaint, with the text and media given with it.
 */
@Table(name = "StateHistory")
public class StateHistory extends Model {

    @Column(name = "idStateHistory")
    private int idStateHistory;
    @Column(name = "idComplaint")
    private int idComplaint;
    @Column(name = "idState")
    private int idState;
    @Column(name = "description")
    private String description = "";
    @Column(name = "date")
    private Date date;

    private List<StateHistoryMedia> mediaList = new ArrayList<>();

    public StateHistory() {
        super();
    }

    public StateHistory(JSONObject json) throws JSONException {
        super();
        idStateHistory = json.getInt("id");
        idComplaint = json.getInt("complaint_id");
        idState = json.getInt("state_id");
        description = json.optString("description");
        date = DateFormatHelper.getDateFromString(DateFormatHelper.FORMATO_FROM_SERVER, json.optString("created_at"));
        JSONArray media = json.optJSONArray("media");
        for (int i = 0; media != null && i < media.length(); i++) {
            mediaList.add(new StateHistoryMedia(media.getJSONObject(i)));
        }
    }

    public int getIdStateHistory() { return idStateHistory; }
    public int getIdComplaint() { return idComplaint; }
    public int getIdState() { return idState; }
    public String getDescription() { return description; }
    public Date getDate() { return date; }
    public List<StateHistoryMedia> getMediaList() { return mediaList; }
    public void setMediaList(List<StateHistoryMedia> mediaList) { this.mediaList = mediaList; }
}
