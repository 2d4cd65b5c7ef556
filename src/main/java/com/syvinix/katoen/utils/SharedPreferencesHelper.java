/*
 * Reads and writes a registration ID, a flag for whether it was sent, a token and a text, all in
 * one private preferences file. Each public setter and getter maps to a fixed key and goes through
 * generic helpers that open the file anew on every call. A getter on a key that was never written
 * returns its default.
 */
package com.syvinix.katoen.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    /**
     * MODE_PRIVATE keeps the file readable only by this app. Every key below lives in this same
     * file, so the keys must stay distinct.
     */
    private static final String PREFS_FILE = "MY_CUSTOM_PREFS";
    private static final String PREFS_REGISTRATION_ID = "REGISTRATION_ID";
    private static final String PREFS_IS_SET_REGISTRATION_ID = "IS_SET_REGISTRATION_ID";
    private static final String PREFS_TOKEN = "TOKEN";
    private static final String PREFS_RGPD_TEXT = "RGPD_TEXT";

    public static void saveRegistrationID(Context context, String token){
        setSharedPreferenceString(context, PREFS_REGISTRATION_ID, token);
    }

    public static String getRegistrationID(Context context){
        // Returns an empty string until an ID has been saved.
        return getSharedPreferenceString(context, PREFS_REGISTRATION_ID, "");
    }

    public static void setRegistrationIDSended(Context context, boolean res){
        setSharedPreferenceBoolean(context, PREFS_IS_SET_REGISTRATION_ID, res);
    }

    public static boolean isRegistrationIDSended(Context context){
        return getSharedPreferenceBoolean(context, PREFS_IS_SET_REGISTRATION_ID, false);
    }

    public static void saveToken(Context context, String token){
        setSharedPreferenceString(context, PREFS_TOKEN, token);
    }

    public static String getToken(Context context){
        return getSharedPreferenceString(context, PREFS_TOKEN, "");
    }

    public static void setRGPDText(Context context, String text){
        setSharedPreferenceString(context, PREFS_RGPD_TEXT, text);
    }

    public static String getRGPDText(Context context){
        return getSharedPreferenceString(context, PREFS_RGPD_TEXT, "");
    }

    private static  void setSharedPreferenceString( Context context, String key, String value )
    {
        SharedPreferences.Editor  editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString( key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value, but a crash before the write may lose it.
        editor.apply();
    }

    private static  void setSharedPreferenceInt( Context context, String key, int value )
    {
        SharedPreferences.Editor  editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt( key, value);
        editor.apply();
    }

    private static  void setSharedPreferenceBoolean( Context context, String key, boolean value )
    {
        SharedPreferences.Editor  editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean( key, value);
        editor.apply();
    }

    /**
     * Returns defVal when the key is missing; reading a key that was stored with another type
     * throws ClassCastException.
     */
    private static String getSharedPreferenceString(Context context, String key, String defVal )
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return prefs.getString(key,defVal);
    }

    private static int getSharedPreferenceInt(Context context, String key, int defVal )
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return prefs.getInt(key,defVal);
    }

    private static boolean getSharedPreferenceBoolean(Context context, String key, boolean defVal )
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean(key,defVal);
    }

}
