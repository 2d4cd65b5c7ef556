/*
 * Holds shared int and String constants only, with no behaviour: intent extra keys, request codes,
 * list filters, survey, complaint and notification kinds, and defaults for media file names. Other
 * classes read them by value, so changing a number changes what those classes send or compare, and
 * constants that must be told apart need distinct values.
 */
package com.syvinix.katoen.utils;

public class Constants {

    public static final String WS_CALL_ID = "WS_CALL_ID";

    /**
     * User types are Strings, not ints, so compare them with equals rather than ==.
     */
    public static final String USER_TYPE_CLIENT = "0";
    public static final String USER_TYPE_KATOEN = "1";

    public static final int ENCUESTA_PENDENT = 0;
    public static final int ENCUESTA_DONE = 1;
    public static final int ENCUESTA_MULTIPLE = 3;

    public static final int RESPUESTA_TYPE_RADIO = 1;
    public static final int RESPUESTA_TYPE_TEXT = 2;

    /**
     * Extra keys such as this one hold their own name as their value, and the sender and receiver
     * of an intent must use the same constant.
     */
    public static final String EXTRA_ENCUESTA_ID = "EXTRA_ENCUESTA_ID";

    public static final int CATEGORY_COMPRA = 15;
    public static final int CATEGORY_TIQUET = 18;

    public static final int CREATE_INCIDENCIA_NORMAL_VIEW = 1;
    public static final int CREATE_INCIDENCIA_COMPRA_VIEW = 2;
    public static final int CREATE_INCIDENCIA_TIQUET_VIEW = 3;

    /**
     * HASHTAG and CALLOUTLINK are the Strings "1" and "2", unlike the int type codes nearby.
     */
    public static final String HASHTAG = "1";
    public static final String CALLOUTLINK = "2";

    public static final int MAX_IMAGE_RESOLUTION = 1200;
    /**
     * Names and extensions are kept apart, and each extension includes its leading dot.
     */
    public static final String DEFAULT_FILE_IMG_EXT = ".jpg";
    public static final String DEFAULT_FILE_IMG_NAME = "img";
    public static final String DEFAULT_FILE_VIDEO_EXT = ".mp4";
    public static final String DEFAULT_FILE_VIDEO_NAME = "video";
    public static final String TMP_FILES_FOLDER = "temp_files";

    public static final String EXTRA_VIDEO_NAME = "EXTRA_VIDEO_NAME";

    public static final String EXTRA_INCIDENCIA_ID = "EXTRA_INCIDENCIA_ID";

    /**
     * The four request codes are consecutive and distinct, so a result handler can tell by value
     * alone which launched screen returned.
     */
    public static final int REQUEST_CODE_CREATED_INCIDENCIA = 69;
    public static final int REQUEST_CODE_ASSIGNED_INCIDENCIA = 70;
    public static final int REQUEST_CODE_COMPLETE_INCIDENCIA = 71;
    public static final int REQUEST_CODE_EDIT_INCIDENCIA = 72;

    public static final int LOADER_LAYOUT_ID = 1;
    public static final int FILTER_ALL_INCIDENCIAS = 1;
    public static final int FILTER_MY_INCIDENCIAS = 2;
    public static final int FILTER_INCIDENCIAS_TO_ME = 3;
    public static final int DEFAULT_ITEMS_PER_PAGE = 5;

    public static final int NOTIFICACION_NO_IMAGE = 2;
    public static final int NOTIFICACION_IMAGE = 3;

    public static final String EXTRA_RESTORE_CODE = "EXTRA_RESTORE_CODE";
    public static final String EXTRA_RESTORE_CODE_MAIL = "EXTRA_RESTORE_CODE_MAIL";
    public static final String IS_FIRST_RESTORE_PASSWORD = "IS_FIRST_RESTORE_PASSWORD";

    /**
     * General complaint states use 1 to 4 and shopping states use 5 to 8, so one int never names a
     * state in both sets.
     */
    public static final int COMPLAINTS_STATE_RECIVED = 1;
    public static final int COMPLAINTS_STATE_IN_PROGRESS = 2;
    public static final int COMPLAINTS_STATE_COMPLETED = 3;
    public static final int COMPLAINTS_STATE_DECLINED = 4;

    public static final int COMPLAINTS_SHOPPPING_STATE_RECIVED = 5;
    public static final int COMPLAINTS_SHOPPPING_STATE_IN_PROGRESS = 6;
    public static final int COMPLAINTS_SHOPPPING_STATE_COMPLETED = 7;
    public static final int COMPLAINTS_SHOPPPING_STATE_DECLINED = 8;

    public static final int NOTIFICATION_TYPE_COMPLAINTS = 1;
    public static final int NOTIFICATION_TYPE_NEWS = 2;
    public static final int NOTIFICATION_TYPE_POLLS = 3;
    public static final int NOTIFICATION_TYPE_EVENTS = 4;
    public static final String EXTRA_SHOW_FRAGMENT = "EXTRA_SHOW_FRAGMENT";

    /**
     * Image positions are zero-based indexes, from first to fourth.
     */
    public static final int FIRST_IMAGE_POSITION = 0;
    public static final int SECOND_IMAGE_POSITION = 1;
    public static final int THIRD_IMAGE_POSITION = 2;
    public static final int FOURTH_IMAGE_POSITION = 3;
    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
}
