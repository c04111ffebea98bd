/*
 * Reads and writes single typed values in one private preferences file named by PREF_APP, opening
 * it by name on every call. Saves use apply, so later reads see the value at once while the disk
 * write finishes in the background.
 */
package com.galsanex.screenshot.needmovetobase.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {
    private static final String PREF_APP = "pref_app";

    public static void saveStringData(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static String getStringData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }


    public static void saveIntData(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static int getIntData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        // A missing key reads as 0, so callers that index enum values with it get the first
        // constant.
        return sharedPreferences.getInt(key, 0);
    }


    public static void saveBooleanData(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        // A missing key reads as true, so a feature flag that was never saved counts as on.
        return sharedPreferences.getBoolean(key, true);
    }

    public static void saveLongData(Context context, String key, long longData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(key, longData).apply();
    }

    public static long getLongData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        // Reading a key saved under another type throws ClassCastException, as with every getter
        // here.
        return sharedPreferences.getLong(key, 0);
    }


}
