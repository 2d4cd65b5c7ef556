/*
 * Each public static method makes one call to the backend web service. It asks WSCall for the
 * endpoint URL, may fill an id into that URL or add a query string, and builds a JSON body. It
 * then wraps everything in a BaseObjectRequest, or for calls that upload photos and videos an
 * anonymous MultipartRequest, and adds it to the queue from VolleyQueue.getInstance(context). No
 * method returns a result: the server's reply or failure reaches the caller only through the
 * successListener or errorListener passed in. The class keeps no state between calls, and three
 * upload methods repeat one routine that turns media URIs into numbered media[i] file parts.
 */
package com.syvinix.katoen.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.syvinix.katoen.models.Encuesta;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.models.Pregunta;
import com.syvinix.katoen.models.Respuesta;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.ImageUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request builders and no fields.
 */
public class WSConnect {

    /**
     * Sends tokenPush under "token_push" with a fixed "id_operative_system" value, the same on
     * every call.
     */
    public static void sendTokenPush(Context context, String tokenPush,
                                     Response.Listener<JSONObject> successListener,
                                     Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.SEND_TOKEN_PUSH).createURL();
        JSONObject params = new JSONObject();
        // With literal keys and String values, JSONObject.put has nothing to reject here, so this
        // catch is not expected to run; if it ever did, the request below would still be sent with
        // whatever fields were put before the failure.
        try {
            params.put("token_push", tokenPush);
            // Sent as the string "2", not a number, and never taken from the device.
            params.put("id_operative_system", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    /**
     * Credentials travel in the POST body, and the outcome reaches the caller only through the two
     * listeners.
     */
    public static void loginUser(Context context, String email, String password,
                                 Response.Listener<JSONObject> successListener,
                                 Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.LOGIN).createURL();
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    /**
     * The body carries only "password"; nothing in it identifies the user.
     */
    public static void setFirstPassword(Context context, String password,
                                 Response.Listener<JSONObject> successListener,
                                 Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.FIRST_PASSWORD).createURL();
        JSONObject params = new JSONObject();
        try {
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    /**
     * Sends only the email. The three restore methods keep nothing between calls, so the email and
     * code must be passed again to each later step.
     */
    public static void setRestorePasswordRequest(Context context, String email,
                                                 Response.Listener<JSONObject> successListener,
                                                 Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.RESTORE_PASSWORD_REQUEST).createURL();
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void setRestoreCode(Context context,
                                      String email,
                                      String restoreCode,
                                      Response.Listener<JSONObject> successListener,
                                      Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.RESTORE_CODE).createURL();
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            // Uses the same "reset_password_code" key that setRestorePassword sends.
            params.put("reset_password_code", restoreCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void setRestorePassword(Context context,
                                          String email,
                                          String restoreCode,
                                          String password,
                                          Response.Listener<JSONObject> successListener,
                                          Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.RESTORE_PASSWORD).createURL();
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("reset_password_code", restoreCode);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void getUserType(Context context,
                                          Response.Listener<JSONObject> successListener,
                                          Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.GET_USER_TYPE).createURL();
        JSONObject params = new JSONObject();
        // The body object is empty, so everything the server receives for this GET is in the URL
        // itself.
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.GET, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void getNews(Context context, int page,
                               Response.Listener<JSONObject> successListener,
                               Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.NEWS).createURL();
        JSONObject params = new JSONObject();
        try {
            // The page value is forwarded as given, with no range check. The page size always
            // comes from Constants.DEFAULT_ITEMS_PER_PAGE, so page 3 sends
            // {"page":3,"per_page":DEFAULT_ITEMS_PER_PAGE}.
            params.put("page", page);
            params.put("per_page", Constants.DEFAULT_ITEMS_PER_PAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void getEvents(Context context, String dateFrom, String dateUntil,
                               Response.Listener<JSONObject> successListener,
                               Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.EVENTS).createURL();
        JSONObject params = new JSONObject();
        try {
            // Both dates are forwarded as the caller's strings, with no parsing or format check
            // here.
            params.put("date_from", dateFrom);
            params.put("date_until", dateUntil);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void setEventViewed(Context context, int idEvent,
                                 Response.Listener<JSONObject> successListener,
                                 Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.SET_VIEWED_EVENT).createURL();
        // Every occurrence of the Constants.WS_CALL_ID placeholder is replaced by the id plus a
        // trailing slash, so idEvent 15 becomes "15/". If the placeholder is absent, the URL is
        // left unchanged.
        url = url.replace(Constants.WS_CALL_ID, String.format("%s/", String.valueOf(idEvent)));
        // Passes a null body, unlike the other POSTs here, which pass an empty JSONObject.
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, null, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void getPolls(Context context,
                              Response.Listener<JSONObject> successListener,
                              Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.POLLS).createURL();
        JSONObject params = new JSONObject();
        // Sends a POST with an empty JSON body; the endpoint alone selects the data.
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void sendPollAnswer(Context context,
                                 Encuesta pollObject,
                                 Response.Listener<JSONObject> successListener,
                                 Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.SEND_POLL_ANSWER).createURL();
        // Only this first pair uses "?"; every parameter appended later starts with "&".
        url = url.concat("?id_poll=" + pollObject.getIdEncuesta());

        // Catches every exception, including the checked UnsupportedEncodingException from
        // URLEncoder.encode. On any failure the loops stop where they are, and the request below
        // is still sent with the parameters added so far.
        try {
            // Only answers whose isEscogida() is true add parameters. A question with two chosen
            // answers appends the same questions[id][id_answer] key twice.
            for (Pregunta question : pollObject.getQuestionsList()) {
                for (Respuesta answer : question.getAnswersList()) {
                    if (answer.isEscogida()) {
                        // For poll 7 with answer 12 chosen on question 3, the URL so far ends
                        // "?id_poll=7&questions[3][id_answer]=12".
                        url = url.concat("&questions["+question.getIdPregunta()+"][id_answer]=" + answer.getIdRespuesta());
                        // Type 2 answers carry free text
                        if (answer.getType() == Constants.RESPUESTA_TYPE_TEXT) {
                            // UTF-8 encoding keeps spaces, "&" and "=" in the text from breaking
                            // the query string. Example: "a&b c" becomes "a%26b+c".
                            // A chosen free-text answer with nothing typed has null text,
                            // sent as empty.
                            url = url.concat("&questions["+question.getIdPregunta()+"][text]=" + URLEncoder.encode(answer.getText() == null ? "" : answer.getText(), "utf-8"));
                        }
                    }
                }
            }
        } catch (Exception ex) { }

        // A GET with a null body, because every answer is already in the query string.
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.GET, url, null, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void getComplaints(Context context,
                              Response.Listener<JSONObject> successListener,
                              Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.COMPLAINTS).createURL();
        JSONObject params = new JSONObject();
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void getSelectsComplaints(Context context,
                                            Response.Listener<JSONObject> successListener,
                                            Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.SELECTS_COMPLAINTS).createURL();
        JSONObject params = new JSONObject();
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void addComplaints(final Context context,
                                     final Incidencia incidencia,
                                     boolean isAssignedToMyself,
                                     final Response.Listener<JSONObject> successListener,
                                     Response.ErrorListener errorListener) {

        String url = new WSCall(WSCall.Endpoint.ADD_COMPLAINT).createURL();
        JSONObject params = new JSONObject();
        try {
            params.put("description", incidencia.getDescription());
            // Boolean flags are sent as 1 or 0, both here and in the two creator flags below.
            params.put("urgent", (incidencia.getUrgent() ? 1 : 0));
            params.put("terminal", incidencia.getIdTerminal());
            params.put("zone", incidencia.getIdZone());
            params.put("user_detected", incidencia.getUserDetected());
            params.put("category", incidencia.getIdCategory());
            // This value comes from the complaint object itself.
            params.put("user_creator_will_fix_it", (incidencia.getAssignedToMySelf() ? 1 : 0));
            params.put("user_creator_already_fixed_it", (incidencia.isAlreadyFixIt() ? 1 : 0));
            params.put("delivery_point", incidencia.getIdDeliveryPoint());
            params.put("businnes_entity", incidencia.getIdBusinessEntity());
            params.put("model", incidencia.getModel());
            params.put("type", incidencia.getType());
            params.put("brand", incidencia.getMarca());
            params.put("provider", incidencia.getProveedor());
            params.put("quantity", incidencia.getQuantity());
            params.put("id_business_unit", incidencia.getIdBusinessUnit());
            // JSONObject.put with a null value removes the key, so any of these getters that
            // returns null leaves its field out of the body.
            params.put("price", incidencia.getPrice());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // context, incidencia and successListener are final so that this anonymous subclass can
        // capture them. The media list is read only when getByteData runs, not while addComplaints
        // builds the request.
        MultipartRequest request = new MultipartRequest(context, Request.Method.POST, url, params, successListener, errorListener) {

            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {

                // This map shadows the outer JSONObject named params. It holds only the file
                // parts, keyed by their form-field name.
                Map<String, DataPart> params = new HashMap<>();

                // index grows only after a part is added, so skipped URIs leave no gaps. URIs [a,
                // null, b] give media[0]=a and media[1]=b, and if reading a throws, b becomes
                // media[0].
                int index = 0;
                for (Uri mediaUri : incidencia.getMediaUris()) {
                    if (mediaUri != null) {
                        try {
                            // Videos, known by the URI's MIME type (its provider's, or its
                            // extension's in any case), are sent as their raw bytes. Everything
                            // else goes through ImageUtils.handleSamplingAndRotationBitmap, and
                            // the resulting bitmap is re-encoded.
                            if (ImageUtils.getUriMimeType(context, mediaUri).startsWith("video/")) {
                                params.put("media[" + index + "]",
                                        new DataPart("media[" + index + "]", ImageUtils.getByteArrayFromUri(context, mediaUri),
                                                ImageUtils.getUriMimeType(context, mediaUri)));
                            } else {
                                // The bitmap is re-encoded by getByteArrayFromBitmap, while the
                                // part's MIME type is still the one reported for the URI.
                                Bitmap bitmap = ImageUtils.handleSamplingAndRotationBitmap(context, mediaUri);
                                params.put("media[" + index + "]",
                                        new DataPart("media[" + index + "]", ImageUtils.getByteArrayFromBitmap(bitmap),
                                                ImageUtils.getUriMimeType(context, mediaUri)));
                            }
                            index++;
                        } catch (IOException ex) {
                            // An IOException drops only this file; the other files and the request
                            // still go ahead. Other exception types are not caught here.
                            ex.printStackTrace();
                        }
                    }
                }
                // If no URI produced a part, the map is empty and the request carries only the
                // text fields.
                return params;
            }
        };
        // Nothing is sent until the request is queued here.
        VolleyQueue.getInstance(context).addToRequestQueue(request);
    }

    public static void updateComplaint(final Context context,
                                        final Incidencia incidencia,
                                        List<Integer> listOfIdMediaImages,
                                        final Response.Listener<JSONObject> successListener,
                                        Response.ErrorListener errorListener) {

        String url = new WSCall(WSCall.Endpoint.UPDATE_COMPLAINT).createURL();
        // The complaint id fills the URL placeholder with a trailing slash, so id 42 becomes
        // "42/".
        url = url.replace(Constants.WS_CALL_ID, String.format("%s/", String.valueOf(incidencia.getIdIncidencia())));

        JSONObject params = new JSONObject();
        try {
            params.put("description", incidencia.getDescription());
            params.put("urgent", (incidencia.getUrgent() ? 1 : 0));
            params.put("terminal", incidencia.getIdTerminal());
            params.put("zone", incidencia.getIdZone());
            params.put("user_detected", incidencia.getUserDetected());
            params.put("category", incidencia.getIdCategory());
            params.put("delivery_point", incidencia.getIdDeliveryPoint());
            params.put("businnes_entity", incidencia.getIdBusinessEntity());
            params.put("model", incidencia.getModel());
            params.put("type", incidencia.getType());
            params.put("brand", incidencia.getMarca());
            params.put("provider", incidencia.getProveedor());
            params.put("quantity", incidencia.getQuantity());
            params.put("id_business_unit", incidencia.getIdBusinessUnit());
            params.put("price", incidencia.getPrice());
            // Existing media ids are numbered from zero, so [41, 57] gives media_to_keep[0]=41 and
            // media_to_keep[1]=57, and an empty list adds nothing. A null list throws
            // NullPointerException, which this JSONException catch does not handle, so nothing is
            // queued.
            for (int index = 0; index < listOfIdMediaImages.size(); index++) {
                params.put("media_to_keep[" + index + "]", listOfIdMediaImages.get(index));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultipartRequest request = new MultipartRequest(context, Request.Method.POST, url, params, successListener, errorListener) {

            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {

                Map<String, DataPart> params = new HashMap<>();

                int index = 0;
                // Same media conversion as in addComplaints and completeComplaint, so any change
                // to how media is encoded must be made in all three. New uploads are numbered from
                // media[0] separately from media_to_keep.
                for (Uri mediaUri : incidencia.getMediaUris()) {
                    if (mediaUri != null) {
                        try {
                            if (ImageUtils.getUriMimeType(context, mediaUri).startsWith("video/")) {
                                params.put("media[" + index + "]",
                                        new DataPart("media[" + index + "]", ImageUtils.getByteArrayFromUri(context, mediaUri),
                                                ImageUtils.getUriMimeType(context, mediaUri)));
                            } else {
                                Bitmap bitmap = ImageUtils.handleSamplingAndRotationBitmap(context, mediaUri);
                                params.put("media[" + index + "]",
                                        new DataPart("media[" + index + "]", ImageUtils.getByteArrayFromBitmap(bitmap),
                                                ImageUtils.getUriMimeType(context, mediaUri)));
                            }
                            // Counts only parts actually added, as in addComplaints.
                            index++;
                        } catch (IOException ex) {
                            // A failed file is skipped while the update is still sent.
                            ex.printStackTrace();
                        }
                    }
                }
                // Returns only new files; kept media are named in the text fields above.
                return params;
            }
        };
        // Nothing is sent until the request is queued here.
        VolleyQueue.getInstance(context).addToRequestQueue(request);
    }

    public static void assignComplaint(Context context,
                                             int idComplaint,
                                             Response.Listener<JSONObject> successListener,
                                             Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.ASSIGN_COMPLAINT).createURL();
        // Only the id in the path identifies what to assign; the JSON body is empty and no user is
        // named in it.
        url = url.replace(Constants.WS_CALL_ID, String.format("%s/", String.valueOf(idComplaint)));
        JSONObject params = new JSONObject();
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }

    public static void completeComplaint(final Context context,
                                         int idComplaint,
                                         String description,
                                         final List<Uri> listMedia,
                                         final Response.Listener<JSONObject> successListener,

                                         Response.ErrorListener errorListener) {
        String url = new WSCall(WSCall.Endpoint.COMPLETE_COMPLAINT).createURL();
        url = url.replace(Constants.WS_CALL_ID, String.format("%s/", String.valueOf(idComplaint)));

        JSONObject params = new JSONObject();
        try {
            // The description is the only text field; the complaint is identified only by the id
            // in the URL.
            params.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultipartRequest request = new MultipartRequest(context, Request.Method.POST, url, params, successListener, errorListener) {

            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {

                Map<String, DataPart> params = new HashMap<>();

                int index = 0;
                // Media come from listMedia, not from a complaint object. The list must be
                // non-null when getByteData runs, because a for-each over null throws
                // NullPointerException.
                for (Uri mediaUri : listMedia) {
                    if (mediaUri != null) {
                        try {
                            if (ImageUtils.getUriMimeType(context, mediaUri).startsWith("video/")) {
                                params.put("media[" + index + "]",
                                        new DataPart("media[" + index + "]", ImageUtils.getByteArrayFromUri(context, mediaUri),
                                                ImageUtils.getUriMimeType(context, mediaUri)));
                            } else {
                                Bitmap bitmap = ImageUtils.handleSamplingAndRotationBitmap(context, mediaUri);
                                params.put("media[" + index + "]",
                                        new DataPart("media[" + index + "]", ImageUtils.getByteArrayFromBitmap(bitmap),
                                                ImageUtils.getUriMimeType(context, mediaUri)));
                            }
                            // Numbering matches the other upload methods: [x, null, y] becomes
                            // media[0]=x and media[1]=y.
                            index++;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return params;
            }
        };
        // Nothing is sent until the request is queued here.
        VolleyQueue.getInstance(context).addToRequestQueue(request);
    }

    public static void getContents(Context context,
                                    Response.Listener<JSONObject> successListener,
                                    Response.ErrorListener errorListener) {
        // A POST with an empty JSON body, like getPolls and getComplaints.
        String url = new WSCall(WSCall.Endpoint.CONTENTS).createURL();
        JSONObject params = new JSONObject();
        BaseObjectRequest objectRequest = new BaseObjectRequest(context, Request.Method.POST, url, params, successListener, errorListener);
        VolleyQueue.getInstance(context).addToRequestQueue(objectRequest);
    }
}
