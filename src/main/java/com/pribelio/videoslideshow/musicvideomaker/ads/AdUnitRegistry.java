/*
 * Maps placement keys, read from string resources, to ad unit ids. A static table built once at
 * class load pairs each of eight keys (four FB, four AdMob) with a rotation record. advanceUnit
 * steps that record's index and wraps it back to zero at the end of its unit list. getAdUnitId
 * does not use the rotation: it picks a random entry from the string-array resource for the key
 * and returns null for a key it does not know. The static block calls App.getContext(), so the
 * application context must be available before this class is first used.
 */
package com.pribelio.videoslideshow.musicvideomaker.ads;

import android.content.Context;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks ad unit ids from the string-array resources.
 */

public class AdUnitRegistry {
    static final String TAG = AdUnitRegistry.class.getSimpleName();
    /**
     * Keys are the resolved string values, not resource ids, so callers must pass the same strings
     * that context.getString produces.
     */
    private static HashMap<String, AdUnitRotation> unitRotations;

    static {
        unitRotations = new HashMap<>();
        // Runs during class initialization. A null context here fails the static block, and the
        // class then can't be used at all.
        Context context = App.getContext();
        unitRotations.put(context.getString(R.string.KEY_FB_AD_UNIT_ID_LAUNCHER_NATIVE), new AdUnitRotation("ADs_fbNativeAdUnitIdLauncher"));
        unitRotations.put(context.getString(R.string.KEY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE), new AdUnitRotation("ADs_fbNativeAdUnitIdProduceDialog"));
        unitRotations.put(context.getString(R.string.KEY_FB_AD_UNIT_ID_PROJECT_NATIVE), new AdUnitRotation("ADs_fbNativeAdUnitIdProject"));
        unitRotations.put(context.getString(R.string.KEY_FB_AD_UNIT_ID_LEAVE_APP_DIALOG_NATIVE), new AdUnitRotation("ADs_fbNativeAdUnitIdLeaveAppDialog"));
        unitRotations.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_LAUNCHER_NATIVE), new AdUnitRotation("ADs_adMobNativeAdUnitIdLauncher"));
        unitRotations.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_PRODUCE_DIALOG_NATIVE), new AdUnitRotation("ADs_adMobNativeAdUnitIdProduceDialog"));
        unitRotations.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_PROJECT_NATIVE), new AdUnitRotation("ADs_adMobNativeAdUnitIdProject"));
        unitRotations.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_LEAVE_APP_DIALOG_NATIVE), new AdUnitRotation("ADs_adMobNativeAdUnitIdLeaveAppDialog"));
    }

    public static void advanceUnit(String str) {
        AdUnitRotation adUnitRotation = unitRotations.get(str);
        if (adUnitRotation != null) {
            // Example: with 3 units and an index of 2, the index becomes 3, which is not below the
            // size, so it wraps to 0. The units list starts empty and nothing shown adds to it, so
            // while its size is 0 every call sets the index back to 0. A key with no record is
            // ignored.
            adUnitRotation.index++;
            if (adUnitRotation.index >= adUnitRotation.units.size()) {
                adUnitRotation.index = 0;
            }
        }
    }

    private static String pickRandomFromArray(Context context, int arrayId) {
        String[] stringArray = context.getResources().getStringArray(arrayId);
        // Math.random() is in [0, 1). For an array of length 4 the product is in [0, 4), and
        // truncation gives 0 to 3. An empty array throws ArrayIndexOutOfBoundsException, because
        // index 0 does not exist.
        return stringArray[(int) (Math.random() * ((double) stringArray.length))];
    }

    public static String getAdUnitId(Context context, String str) {
        AdUnitRotation adUnitRotation = unitRotations.get(str);
        String adUnitId = null;
        // The key is compared against each resolved string in turn, and the first match picks from
        // its array. A null or unmatched key falls through every branch and returns null.
        if (context.getString(R.string.KEY_FB_AD_UNIT_ID_LAUNCHER_NATIVE).equals(str)) {
            adUnitId = pickRandomFromArray(context, R.array.KEY_ARRAY_FB_AD_UNIT_ID_LAUNCHER_NATIVE);
        } else if (context.getString(R.string.KEY_FB_AD_UNIT_ID_LEAVE_APP_DIALOG_NATIVE).equals(str)) {
            adUnitId = pickRandomFromArray(context, R.array.KEY_ARRAY_FB_AD_UNIT_ID_LEAVE_APP_DIALOG_NATIVE);
        } else if (context.getString(R.string.KEY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE).equals(str)) {
            adUnitId = pickRandomFromArray(context, R.array.KEY_ARRAY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE);
        } else if (context.getString(R.string.KEY_FB_AD_UNIT_ID_PROJECT_NATIVE).equals(str)) {
            adUnitId = pickRandomFromArray(context, R.array.KEY_ARRAY_FB_AD_UNIT_ID_PROJECT_NATIVE);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_LAUNCHER_NATIVE).equals(str)) {
            adUnitId = pickRandomFromArray(context, R.array.KEY_ARRAY_AD_MOB_UNIT_ID_LAUNCHER_NATIVE);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_PRODUCE_DIALOG_NATIVE).equals(str)) {
            adUnitId = pickRandomFromArray(context, R.array.KEY_ARRAY_AD_MOB_UNIT_ID_PRODUCE_DIALOG_NATIVE);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_PROJECT_NATIVE).equals(str)) {
            adUnitId = pickRandomFromArray(context, R.array.KEY_ARRAY_AD_MOB_UNIT_ID_PROJECT_NATIVE);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_LEAVE_APP_DIALOG_NATIVE).equals(str)) {
            adUnitId = pickRandomFromArray(context, R.array.KEY_ARRAY_AD_MOB_UNIT_ID_LEAVE_APP_DIALOG_NATIVE);
        }
        return adUnitId;
    }

    /**
     * index points into units, key holds the array name given at registration, and resetTime
     * starts at -1.
     */
    private static final class AdUnitRotation {
        int index = 0;
        ArrayList<String> units = new ArrayList();
        private String key;
        private long resetTime = -1;

        AdUnitRotation(String str) {
            this.key = str;
        }
    }

}
