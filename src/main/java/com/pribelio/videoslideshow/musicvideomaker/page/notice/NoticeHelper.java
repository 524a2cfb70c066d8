package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;

public final class NoticeHelper {
    /**
     * Requires an entry for itemKind, because the stored Boolean is unboxed on return.
     */
    public static boolean isFlagSet(NewBadgeTracker.NoticeItemKind itemKind) {
        final ApiClient apiClient = ApiClient.getInstance();
        return apiClient.badgeTracker.isNewByItem.get(itemKind);
    }
}
