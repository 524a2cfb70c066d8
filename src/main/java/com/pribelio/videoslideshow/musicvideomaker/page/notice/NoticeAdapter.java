/*
 * Feeds the notice page's expandable list, loading notices from the server page by page and
 * showing each as a group with a single detail child. The constructor creates a waiting dialog and
 * submits a status request. Its result compares the server's last-modified time with the cached
 * one, decides whether the total count must be resynced, and calls loadNotices, forcing the
 * request only when the server list changed. Each page result is appended to groupIds and the
 * notices map on the UI thread. getGroupView asks for the next page when the last group is drawn.
 * Errors and cancels dismiss the dialog and are passed to the MessageCallback.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.torletro.util.ErrorLog;
import com.torletro.util.SeenFlagStore;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.api.NoticeListResponse;
import com.pribelio.videoslideshow.musicvideomaker.api.NoticeListTask;
import com.pribelio.videoslideshow.musicvideomaker.api.NoticeStatusResponse;
import com.pribelio.videoslideshow.musicvideomaker.api.NoticeStatusTask;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Adapter for NoticeGridItem, which provide expandable list view of notice.
 * */
class NoticeAdapter extends BaseExpandableListAdapter {
    private static final String TAG = NoticeAdapter.class.getSimpleName();

    interface MessageCallback { // Shows loading error messages
        void onMessage(String errorMessage);
    }

    /* Notice ids in loaded order */
    final ArrayList<Long> groupIds = new ArrayList<>(); // noticeId

    /* NoticeId to Notice  mapping */
    final LongSparseArray<Notice> notices = new LongSparseArray<>();

    /* Group count when more notices were last requested */
    private int requestedGroupCount = 0;

    /**
     * Local store holding the last-modified time and the total count that are compared against the
     * server status.
     */
    final NoticeCache cache;
    /**
     * Server total of notices, sent with each list request. It is replaced by the first response
     * that differs while shouldSyncCount is true, or loaded from the cache when there is no
     * update.
     */
    long totalCount = 0;
    /**
     * Becomes false once a page comes back empty, which stops getGroupView from requesting more.
     */
    boolean hasMore = true;
    /**
     * True only when the status result finds the server list newer than the cached time.
     */
    boolean hasUpdate = false;
    /**
     * Lets the total count be synced from at most one list response. It is cleared after that
     * sync, or by the status result when there is no update.
     */
    boolean shouldSyncCount = true;

    final MessageCallback messageCallback;

    // Handles notice list results: update notice cache and notify change
    private NoticeListTask.NoticeListCallback requestListener = new NoticeListTask.NoticeListCallback() {
        @Override
        public void onCancel(Void result) {
            // Each handler posts its work to the UI thread, so changes to the dialog and list
            // state happen on the thread that draws the list.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // A cancelled list request is reported with the generic more_error text, so
                    // the activity still offers a retry.
                    messageCallback.onMessage(activity.getString(R.string.more_error));
                }
            });
        }

        @Override
        public void onError(final ApiError apiError) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    String message = ApiClient.getErrorMessage(apiError.exception);
                    messageCallback.onMessage(message);
                }
            });
        }

        @Override
        public void onResult(final NoticeListResponse noticeListResponse) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Collection<Notice> fetchedNotices = noticeListResponse.notices;
                    for (Notice notice : fetchedNotices) {
                        // Notices are appended in response order. A repeated nid adds another
                        // group that shows the same notice. A bad entry (null) keeps its place as
                        // an empty group under id -1, so the next page starts at the right index.
                        Long nid = notice != null ? notice.nid : -1L;
                        groupIds.add(nid);
                        if (notice != null) {
                            notices.put(notice.nid, notice);
                        }
                    }
                    // Only an empty page ends paging; any non-empty page keeps it going, even a
                    // short one.
                    if (fetchedNotices.size() > 0) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }
                    // Example: cached count 0, response count 12 and shouldSyncCount true.
                    // totalCount becomes 12, is written to the cache, and later pages no longer
                    // sync it.
                    if (shouldSyncCount && totalCount != noticeListResponse.totalCount) {
                        totalCount = noticeListResponse.totalCount;
                        cache.putLong("KEY_NOTICE_TOTAL_COUNT", totalCount);
                        shouldSyncCount = false;
                    }
                    // Redraws the list, which calls getGroupView again and may trigger the next
                    // page request.
                    notifyDataSetChanged();
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }
    };

    final BaseActivity activity;
    /**
     * Set to null whenever it is dismissed, so each callback dismisses it at most once.
     */
    WaitingDialog dialog = null;

    NoticeAdapter(final BaseActivity activity, MessageCallback messageCallback) {
        this.activity = activity;
        this.cache = new NoticeCache();
        this.messageCallback = messageCallback;

        // dialog is still null in a new instance, so the builder always runs.
        if (dialog == null) {
            WaitingDialog.Builder builder = new WaitingDialog.Builder(activity);
            builder.cancelable = true;
            builder.cancelListener = new WaitingDialog.CancelListener() {
                @Override
                public void onCancel(WaitingDialog dialog) {
                    // Compares with the adapter's current dialog, so a cancel that arrives after a
                    // callback has already dismissed and cleared the dialog does not leave the
                    // page.
                    if (dialog == NoticeAdapter.this.dialog) {
                        activity.onBackPressed(); // Leave the page when the waiting dialog is cancelled
                        NoticeAdapter.this.dialog = null;
                    }
                }
            };
            dialog = builder.build();
        }
        ApiClient apiClient = ApiClient.getInstance();
        // The status request runs before any list request. Its onCancel does nothing, so a
        // cancelled status request submits no list request and leaves the dialog as it is.
        apiClient.submit(new NoticeStatusTask(activity.getApplicationContext(), ApiClient.getInstance(), new NoticeStatusTask.NoticeStatusCallback() {
            @Override
            public void onCancel(Void result) {
            }

            @Override
            public void onError(final ApiError apiError) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        String message = ApiClient.getErrorMessage(apiError.exception);
                        messageCallback.onMessage(message);
                    }
                });
            }

            @Override
            public void onResult(final NoticeStatusResponse status) {
                hasUpdate = false;
                long serverLastModified = status.noticeStatus.lastModified;
                long localLastModified = cache.getLong("KEY_NOTICE_LAST_MODIFIED");
                // Example: cached 0 after the activity's reset and server 1700. hasUpdate becomes
                // true, 1700 is stored, and shouldSyncCount stays true, so the first page's total
                // is synced. With equal times, the cached total is reused instead.
                if (localLastModified < serverLastModified) {
                    hasUpdate = true;
                    cache.setLastModified(serverLastModified);
                }
                if (!hasUpdate) {
                    shouldSyncCount = false;
                    totalCount = cache.getLong("KEY_NOTICE_TOTAL_COUNT");
                }
                // Load notices, forcing a reload if the server list changed
                loadNotices(hasUpdate);
            }
        }));
    }

    final void loadNotices(boolean force) {
        Date minDate = new Date(0);
        // Example: with 20 groups loaded, the next request starts at 21; the first request starts
        // at 1.
        int startIndex = groupIds.size() + 1;  // start index is 1-based
        ApiClient apiClient = ApiClient.getInstance();
        // force is true only for the first request after the status result finds an update; pages
        // requested while scrolling pass false.
        apiClient.submit(new NoticeListTask(ApiClient.getInstance(), minDate, startIndex, force, totalCount, requestListener));
    }

    @Override
    public int getGroupCount() {
        return groupIds.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child, a detail row built from the group's own notice.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        long groupId = getGroupId(groupPosition);
        // Returns null for a bad entry's -1 id or for any id without a stored notice.
        return notices.get(groupId);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupIds.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, because a repeated nid or -1 can appear in more than one group.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Notice group = (Notice) getGroup(groupPosition);
        Long groupId = getGroupId(groupPosition);

        NoticeGridItem view = null;
        if (convertView != null) {
            view = (NoticeGridItem) convertView;
        } else {
            view = new NoticeGridItem(activity);
        }
        view.setTag(groupPosition);

        NewBadgeTracker tracker = ApiClient.getInstance().badgeTracker;
        NewBadgeTracker.NoticeViewKind noticeViewKind = NewBadgeTracker.NoticeViewKind.NoticeView;
        // The highest id the activity recorded as seen. A missing entry is logged and treated as
        // 0, so every positive id shows as new.
        Long seenCount = tracker.seenMaxTids.get(noticeViewKind);
        long seenVersion = 0;
        if (seenCount != null) {
            seenVersion = seenCount;
        } else {
            ErrorLog.error(NewBadgeTracker.TAG, "id is null, type: " + noticeViewKind);
        }
        // Example: with a seen max id of 40, notice 41 shows the new icon and notice 40 does not;
        // bad entries with id -1 never show it.
        view.setNewIconVisibility((groupId > seenVersion) ? View.VISIBLE : View.INVISIBLE); // Notice group icon new flag

        if (group != null) {
            view.setFeature(group.shortDesc);
            view.setDate(group.noticeDate);
        } else {
            ErrorLog.error(TAG, "notice metadata is null!!!");
        }

        // Requests the next page when the last group is drawn. requestedGroupCount stops repeated
        // draws of that row from sending a second request for the same start index. Example: with
        // 20 groups, drawing row 19 records 20 and requests from 21.
        if (hasMore && groupPosition >= getGroupCount() - 1 && requestedGroupCount != getGroupCount()) { // Scroll to listview bottom and load more data
            requestedGroupCount = getGroupCount();
            loadNotices(false);
        }

        if (isExpanded) {
            view.arrowUp.setVisibility(View.VISIBLE);
            view.arrowDown.setVisibility(View.GONE);
        } else {
            view.arrowUp.setVisibility(View.GONE);
            view.arrowDown.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Notice child = (Notice) getChild(groupPosition, childPosition);

        NoticeGridItemChild view = null;
        if (convertView != null) {
            view = (NoticeGridItemChild) convertView;
        } else {
            view = new NoticeGridItemChild(activity);
            // The click listener is attached only when a row is created; recycled rows keep it and
            // get a fresh position tag below.
            view.setActionOnclickListener(actionClickListener);
        }
        view.setTag(groupPosition);

        if (child == null) { // a bad entry: an empty row
            view.setFeatureDescription("");
            view.setActionName("");
            view.actionIcon.setVisibility(View.GONE);
            return view;
        }
        view.setFeatureDescription(child.desc);

        view.setActionName(child.actionName);
        String actionUrl = child.actionUrl;
        boolean readAction = (actionUrl.indexOf("market://") == 0
                || actionUrl.indexOf("http://") == 0
                || actionUrl.indexOf("https://") == 0);
        view.actionIcon.setVisibility(readAction ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the group position that getChildView stored as the tag; the cast unboxes the
            // Integer.
            int groupPosition = (int) v.getTag();
            Notice notice = (Notice) getGroup(groupPosition);
            if (notice == null) {
                return;
            }
            String actionUrl = notice.actionUrl;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
            // Any failure to start the view intent, such as no app handling the URL, is only
            // printed.
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    final static class NoticeCache extends SeenFlagStore {
        /**
         * Writes under KEY_NOTICE_LAST_MODIFIED, the key the status result reads back.
         */
        final void setLastModified(Long newLastModified) {
            putLong("KEY_NOTICE_LAST_MODIFIED", newLastModified);
        }
    }
}
