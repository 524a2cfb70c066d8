package com.pribelio.videoslideshow.musicvideomaker.util;

import com.pribelio.videoslideshow.musicvideomaker.App;

/**
 * The in-app upgrade. The upgrade flag is kept in the app's settings once a purchase or a restore
 * finds the upgrade owned; it is unset until then.
 */
public class BillingManager {
    private static final String KEY_UPGRADE_FLAG = "KEY_UPGRADE_FLAG";

    public static boolean isUpgradeFlagSet() {
        return PrefsHelper.loadBoolean(KEY_UPGRADE_FLAG, App.getContext());
    }
}
