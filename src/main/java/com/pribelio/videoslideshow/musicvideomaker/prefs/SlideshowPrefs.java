/*
 * Reads slideshow timing as longs from SeenFlagStore. getLong is given 3000000 as the default
 * photo duration and 2000000 as the default transition duration, for use when the key is unset.
 */
package com.pribelio.videoslideshow.musicvideomaker.prefs;

import com.torletro.util.SeenFlagStore;

public final class SlideshowPrefs extends SeenFlagStore {
    public final long getPhotoDuration() {
        return getLong("KEY_PHOTO_DURATION", 3000000L);
    }

    public final long getTransitionDuration() {
        return getLong("KEY_TRANSITION_DURATION", 2000000L);
    }
}
