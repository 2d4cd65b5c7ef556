package com.syvinix.katoen.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A multipart/form-data request: params as text fields plus the file parts of getByteData(),
 * with the session token; it answers a JSON object.
 */
public class MultipartRequest extends Request<JSONObject> {

    private static final String BOUNDARY = "katoen-" + System.currentTimeMillis();
    private final Context context;
    private final JSONObject params;
    private final Response.Listener<JSONObject> listener;

    public MultipartRequest(Context context, int method, String url, JSONObject params,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.context = context.getApplicationContext();
        this.params = params;
        this.listener = listener;
    }

    /** The file parts, by field name. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return BaseObjectRequest.authHeaders(context);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key
                            + "\"\r\n\r\n" + params.opt(key) + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                            + entry.getKey() + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: "
                            + part.mimeType + "\r\n\r\n");
                    body.write(part.content);
                    write(body, "\r\n");
                }
            }
            write(body, "--" + BOUNDARY + "--\r\n");
        } catch (IOException e) {
            throw new AuthFailureError(e.getMessage());
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    /** One file part: its file name, bytes and MIME type. */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String mimeType;

        public DataPart(String fileName, byte[] content, String mimeType) {
            this.fileName = fileName;
            this.content = content;
            this.mimeType = mimeType;
        }
    }
}
