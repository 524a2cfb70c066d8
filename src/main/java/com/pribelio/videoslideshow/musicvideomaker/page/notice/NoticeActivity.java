/*
 * Hosts the expandable list of notices and clears the notice badge state while the page is shown.
 * onCreate reads whether back should return to settings, then loadNotices builds a NoticeAdapter.
 * The adapter's errors open a retry dialog that either calls loadNotices again or leaves the page.
 * onResume clears the notice item's new flag in memory and preferences and zeroes the notice badge
 * count. onDestroy records the server's highest notice id as seen, and the adapter compares each
 * notice id against that value to decide whether to show its new icon.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.api.NoticeStatusTask;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.setting.SettingActivity;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;
import com.pribelio.videoslideshow.musicvideomaker.util.PrefsHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;

/**
 * Notices list page of settings
 *
 */
public class NoticeActivity extends BaseActivity {

    /**
     * Set only from the BACK_TO_SETTING extra and false otherwise. When true and the page is not
     * the task root, back opens the settings page instead of simply popping.
     */
    private boolean backToSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        setToolbarTitle(R.string.activity_setting_title_notice);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("BACK_TO_SETTING"))
            backToSetting = intent.getBooleanExtra("BACK_TO_SETTING", false);

        loadNotices();
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, a plain back would leave the task, so the
        // launcher is started instead. CLEAR_TOP removes any activities above an existing launcher
        // instance.
        if (isTaskRoot()) {
            Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (backToSetting) {
            startActivity(new Intent(getApplicationContext(), SettingActivity.class));
            finish();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NewBadgeTracker tracker = ApiClient.getInstance().badgeTracker;
        NewBadgeTracker.NoticeItemKind itemKind = NewBadgeTracker.NoticeItemKind.NoticeItem;
        // Clears the flag both in the tracker map and in preferences, under the key the tracker
        // derives for this item kind.
        tracker.isNewByItem.put(itemKind, false);
        PrefsHelper.saveBoolean(NewBadgeTracker.getIsNewKey(itemKind), Boolean.valueOf(false), App.getContext());
        tracker.setBadgeCount(NewBadgeTracker.NoticeKind.Notice, 0L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final NewBadgeTracker.NoticeViewKind noticeViewKind = NewBadgeTracker.NoticeViewKind.NoticeView;
        ApiClient apiClient = ApiClient.getInstance();
        // Returns without recording anything when no client instance exists.
        if (null == apiClient)
            return;
        // Mark the server's max notice id as seen
        NewBadgeTracker tracker = apiClient.badgeTracker;
        // Needs an entry for the notice kind: an absent entry unboxes null into a long and throws.
        long maxTid = tracker.serverMaxTids.get(NewBadgeTracker.toNoticeKind(noticeViewKind));
        tracker.seenMaxTids.put(noticeViewKind, maxTid);
        PrefsHelper.saveLong(NewBadgeTracker.getSeenMaxTidKey(noticeViewKind), Long.valueOf(maxTid), App.getContext());
    }

    private void loadNotices() {
        // Reset the local last-modified time to force a reload of the notices; done before the
        // adapter starts its status request, which compares with it.
        if (NoticeStatusTask.hasCachedStatus()) {
            new NoticeAdapter.NoticeCache().setLastModified(0L);
        }
        // Each call builds a fresh adapter with no groups, so a retry reloads from the first page
        // instead of continuing where it stopped.
        NoticeAdapter adapter = new NoticeAdapter(this, new NoticeAdapter.MessageCallback() {
            @Override
            public void onMessage(String errorMessage) {
                DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(NoticeActivity.this, errorMessage);
                // Retry rebuilds the adapter through loadNotices; cancel leaves the page through
                // the same back handling as the back key.
                builder.positiveText = getString(R.string.more_retry);
                builder.positiveAction = new Runnable() {
                    @Override
                    public void run() {
                        loadNotices();
                    }
                };
                // Touches outside the dialog do not dismiss it, so the user has to answer it.
                builder.cancelableOnTouchOutside = false;
                builder.cancelAction = new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                };
                builder.show();
            }
        });
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.noticeExpandableListView);
        listView.setAdapter(adapter);
    }
}
