package com.torletro.util.config;

import com.torletro.util.SeenFlagStore;

/**
 * Feature switches, each kept in the app's settings under its key: a feature is on until its
 * switch is set off.
 */
public final class FeatureCheck {
    private FeatureCheck() {
    }

    public static boolean isEnabled(KeyProvider feature) {
        return new SeenFlagStore().getBoolean(feature.getKey(), true);
    }
}
