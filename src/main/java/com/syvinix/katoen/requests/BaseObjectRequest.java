package com.syvinix.katoen.requests;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syvinix.katoen.utils.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request and answer that carries the session token stored at login.
 */
public class BaseObjectRequest extends JsonObjectRequest {

    private final Context context;

    public BaseObjectRequest(Context context, int method, String url, JSONObject params,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
        this.context = context.getApplicationContext();
    }

    @Override
    public Map<String, String> getHeaders() {
        return authHeaders(context);
    }

    static Map<String, String> authHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        String token = SharedPreferencesHelper.getToken(context);
        if (!token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }
}
