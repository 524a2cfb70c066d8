/*
 * Reads an item's new flag from the shared badge tracker and, when it is set, makes a launcher
 * view visible on the UI thread; it never hides the view.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivity;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;

public final class NoticeHelper {
    public static boolean isFlagSet(NewBadgeTracker.NoticeItemKind itemKind) {
        final ApiClient apiClient = ApiClient.getInstance();
        // Unboxing throws if the tracker holds no entry for this item kind.
        return apiClient.badgeTracker.isNewByItem.get(itemKind);
    }

    /**
     * Shows the "new" icon on the launcher's main thread while the item is flagged new.
     */
    public static void showNewIcon(View newIcon, NewBadgeTracker.NoticeItemKind itemKind, LauncherActivity activity) {
        if (isFlagSet(itemKind)) {
            activity.runOnUiThread(new ShowViewRunnable(newIcon));
        }
    }
}
