package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import com.torletro.util.SeenFlagStore;

/**
 * The produce page's settings and counts, kept with the app's other stores.
 */
public class AppPreferences extends SeenFlagStore {
    public void put(String key, int value) {
        putInt(key, value);
    }

    public void put(String key, long value) {
        putLong(key, value);
    }
}
