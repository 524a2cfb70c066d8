/*
 * Tracks badge state for notices and persists it through PrefsHelper. The constructor loads each
 * enum value's server max tid, seen max tid, per-item is-new flag and badge count. The keys are
 * built from TAG, a fixed suffix and the enum name, and missing long values default to 0.
 * setBadgeCount updates both the map and the preferences, then notifies the ApiClient for Notice.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;

import java.util.HashMap;

public class NewBadgeTracker {
    public static final String TAG = NewBadgeTracker.class.getSimpleName();
    private static final String IS_NEW = ".IS_NEW";
    private static final String IS_NEW_BADGE_COUNT = ".IS_NEW_BADGE_COUNT";

    /**
     * Maps NoticeView to Notice; any other value, including null, yields null.
     */
    public static NewBadgeTracker.NoticeKind toNoticeKind(NewBadgeTracker.NoticeViewKind viewKind) {
        return viewKind == NewBadgeTracker.NoticeViewKind.NoticeView ? NewBadgeTracker.NoticeKind.Notice : null;
    }

    /**
     * For Notice this gives "NewBadgeTracker.Server_MAX_TID(Notice)".
     */
    public static final String getServerMaxTidKey(NoticeKind kind) {
        return TAG + ".Server_MAX_TID(" + kind.toString() + ")";
    }

    public static final String getSeenMaxTidKey(NoticeViewKind viewKind) {
        return TAG + ".Seen_MAX_TID(" + viewKind.toString() + ")";
    }

    public static final String getIsNewKey(NoticeItemKind itemKind) {
        return TAG + IS_NEW + "(" + itemKind.toString() + ")";
    }

    /**
     * For Notice this gives "NewBadgeTracker.IS_NEW_BADGE_COUNT(Notice)"; only the constructor and
     * setBadgeCount use it.
     */
    private static final String getIsNewBadgeCountKey(NoticeKind kind) {
        return TAG + IS_NEW_BADGE_COUNT + "(" + kind.toString() + ")";
    }

    public enum NoticeKind {
        Notice
    }

    public enum NoticeViewKind {
        NoticeView
    }

    public enum NoticeItemKind {
        NoticeItem
    }

    public final HashMap<NoticeKind, Long> serverMaxTids;
    public final HashMap<NoticeViewKind, Long> seenMaxTids;
    public final HashMap<NoticeItemKind, Boolean> isNewByItem;
    private final HashMap<String, Long> badgeCountKeys;
    private final HashMap<String, Long> tidKeys;
    private final HashMap<String, Boolean> flagKeys;
    public final HashMap<NoticeKind, Long> badgeCounts;
    /**
     * Receives onBadgeCountChanged after a Notice count is saved, so it must be non-null by then.
     */
    private final ApiClient badgeListener;

    public NewBadgeTracker(ApiClient l) {
        this.badgeListener = l;

        this.serverMaxTids = new HashMap<>();
        this.seenMaxTids = new HashMap<>();
        this.isNewByItem = new HashMap<>();
        this.badgeCountKeys = new HashMap<>();

        this.tidKeys = new HashMap<>();
        this.flagKeys = new HashMap<>();
        this.badgeCounts = new HashMap<>();

        for (final NoticeKind kind : NoticeKind.values()) {
            this.serverMaxTids.put(kind, PrefsHelper.loadLong(getServerMaxTidKey(kind), 0L, App.getContext()));
            this.badgeCounts.put(kind, PrefsHelper.loadLong(getIsNewBadgeCountKey(kind), 0L, App.getContext()));
        }

        for (final NoticeViewKind kind : NoticeViewKind.values()) {
            this.seenMaxTids.put(kind, PrefsHelper.loadLong(getSeenMaxTidKey(kind), 0L, App.getContext()));
        }

        for (final NoticeItemKind kind : NoticeItemKind.values()) {
            this.isNewByItem.put(kind, PrefsHelper.loadBoolean(getIsNewKey(kind), App.getContext()));
        }
        ErrorLog.log(TAG, "constructed");
    }

    /**
     * The map is updated before the save and the callback, so a listener that reads badgeCounts
     * sees the new count.
     */
    public final void setBadgeCount(NoticeKind kind, long count) {
        this.badgeCounts.put(kind, count);
        PrefsHelper.saveLong(getIsNewBadgeCountKey(kind), count, App.getContext());
        if (NoticeKind.Notice == kind) {
            this.badgeListener.onBadgeCountChanged();
        }
    }
}
