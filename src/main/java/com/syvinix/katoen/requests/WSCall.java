package com.syvinix.katoen.requests;

import com.syvinix.katoen.utils.Constants;

/**
 * The web service's endpoints. The base address is one setting, the system property
 * "katoen.backend", which defaults to the backend on this machine. Endpoints that take an id hold
 * Constants.WS_CALL_ID where WSConnect puts "<id>/".
 */
public class WSCall {

    public static final String BASE_URL_PROPERTY = "katoen.backend";
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/api/";

    public enum Endpoint {
        SEND_TOKEN_PUSH("users/token-push"),
        LOGIN("users/login"),
        FIRST_PASSWORD("users/first-password"),
        RESTORE_PASSWORD_REQUEST("users/restore-password-request"),
        RESTORE_CODE("users/restore-code"),
        RESTORE_PASSWORD("users/restore-password"),
        GET_USER_TYPE("users/type"),
        NEWS("news"),
        EVENTS("events"),
        SET_VIEWED_EVENT("events/" + Constants.WS_CALL_ID + "viewed"),
        POLLS("polls"),
        SEND_POLL_ANSWER("polls/answer"),
        COMPLAINTS("complaints"),
        SELECTS_COMPLAINTS("complaints/selects"),
        ADD_COMPLAINT("complaints/add"),
        UPDATE_COMPLAINT("complaints/" + Constants.WS_CALL_ID + "update"),
        ASSIGN_COMPLAINT("complaints/" + Constants.WS_CALL_ID + "assign"),
        COMPLETE_COMPLAINT("complaints/" + Constants.WS_CALL_ID + "complete"),
        CONTENTS("contents");

        private final String path;

        Endpoint(String path) {
            this.path = path;
        }
    }

    private final Endpoint endpoint;

    public WSCall(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public String createURL() {
        return getBaseUrl() + endpoint.path;
    }
}
