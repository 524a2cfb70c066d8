package com.torletro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelio.videoslideshow.musicvideomaker.App;

/**
 * A key/value store on the app's SharedPreferences, extended by small stores that give their keys
 * meaning (seen flags, notice counts, capability results, durations, sort options).
 * <p>
 * All subclasses share one preferences file, so a value does not depend on which store class wrote
 * it, and renaming or moving a store class keeps its saved values; keys must be unique across
 * stores. Writes are applied in the background. The file is opened on each call through
 * App.getContext(), so a store may be created before any Activity exists.
 */
public class SeenFlagStore {
    private static final String PREF_NAME = "SeenFlagStore";

    public SeenFlagStore() {
    }

    private static SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    /**
     * Returns 0 when the key has never been stored.
     */
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * True when a value has been stored under the key, whatever its type.
     */
    public boolean contains(String key) {
        return getPreferences().contains(key);
    }

    public void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
