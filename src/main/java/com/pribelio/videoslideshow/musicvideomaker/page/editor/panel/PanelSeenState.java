/*
 * Keeps one stored version number per editor panel and uses it to decide whether that panel's
 * "new" badge shows. Only TITLE and TRANSITIONS have isNewBadge set, so hasNew is false for every
 * other type. For those two, raising currentVersion shows the badge again wherever the stored
 * version is lower.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import com.torletro.util.SeenFlagStore;

public final class PanelSeenState extends SeenFlagStore {
    public enum PanelType {
        TRIM(false, 1, "SEEN_NEW_IN_TRIM", "KEY_SEEN_TRIM_VERSION"),
        KEN_BURNS(false, 0, "SEEN_NEW_IN_KEN_BURNS", "KEY_SEEN_KEN_BURNS_VERSION"),
        ACTION(false, 0, "SEEN_NEW_IN_ACTION", "KEY_SEEN_ACTION_VERSION"),
        COLOR(false, 2, "SEEN_NEW_IN_COLOR", "KEY_SEEN_COLOR_VERSION"),
        TITLE(true, 2, "SEEN_NEW_IN_TITLE", "KEY_SEEN_TITLE_VERSION"),
        AUDIO(false, 0, "SEEN_NEW_IN_AUDIO", "KEY_SEEN_AUDIO_VERSION"),
        TRANSITIONS(true, 1, "SEEN_NEW_IN_TRANSITIONS", "KEY_SEEN_TRANSITIONS_VERSION"),
        NOTHING(false, -1, "", "");

        public int currentVersion;
        public String seenKey;
        public String versionKey;
        public final boolean isNewBadge;

        PanelType(boolean isNewBadge, int currentVersion, String seenKey, String versionKey) {
            this.seenKey = seenKey;
            this.versionKey = versionKey;
            this.isNewBadge = isNewBadge;
            this.currentVersion = currentVersion;
        }
    }

    public boolean hasNew(PanelSeenState.PanelType panelType) {
        if (panelType.isNewBadge) {
            // Example for TITLE, version 2: a stored 1 gives true and a stored 2 gives false;
            // currentVersion - 1 is passed as getInt's default.
            boolean isOldVersion = getInt(panelType.versionKey, panelType.currentVersion - 1) < panelType.currentVersion;
            return isOldVersion;
        }

        return false;
    }

    public void markSeen(PanelType panelType) {
        // Stores the version even for types without a badge.
        putInt(panelType.versionKey, panelType.currentVersion);
    }
}
