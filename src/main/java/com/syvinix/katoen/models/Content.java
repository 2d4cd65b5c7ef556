/*
 * Text content stored as an ActiveAndroid row and built from a server object. It exposes its type,
 * title and text through getters; the server id is stored but has no getter.
 */
package com.syvinix.katoen.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text content of the service by its type, such as "info", which About shows as HTML.
 */
@Table(name = "Content")
public class Content extends Model {

    @Column(name = "idContent")
    private int idContent;
    @Column(name = "type")
    private String type = "";
    @Column(name = "title")
    private String title = "";
    @Column(name = "text")
    private String text = "";

    public Content() {
        super();
    }

    /**
     * "id", "type" and "text" are required and throw JSONException when missing.
     */
    public Content(JSONObject json) throws JSONException {
        super();
        idContent = json.getInt("id");
        type = json.getString("type");
        // The title is optional; optString yields "" when the key is absent.
        title = json.optString("title");
        text = json.getString("text");
    }

    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getText() { return text; }
}
