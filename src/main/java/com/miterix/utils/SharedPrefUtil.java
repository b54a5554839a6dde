/*
 * Wraps the private preference file "comic": values are read with a default supplied by the caller
 * and written with apply, which updates memory at once and writes to disk in the background.
 */
package com.miterix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, such as "lang", kept in its SharedPreferences.
 */
public class SharedPrefUtil {
    private final SharedPreferences preferences;

    public SharedPrefUtil(Context context) {
        preferences = context.getSharedPreferences("comic", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
