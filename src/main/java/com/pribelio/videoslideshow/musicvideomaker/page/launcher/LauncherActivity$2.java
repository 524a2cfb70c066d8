package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.content.Intent;
import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeHelper;
import com.pribelio.videoslideshow.musicvideomaker.page.setting.SettingActivity;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;

/**
 * Settings button. While the notice badge flag is set, it opens the notice page instead, with
 * BACK_TO_SETTING set to true. Otherwise it opens settings directly.
 */
final class LauncherActivity$2 implements View.OnClickListener {
    final LauncherActivity activity;

    LauncherActivity$2(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent;
        if (NoticeHelper.isFlagSet(NewBadgeTracker.NoticeItemKind.NoticeItem)) {
            intent = new Intent(this.activity.getApplicationContext(), NoticeActivity.class);
            intent.putExtra("BACK_TO_SETTING", true);
        } else {
            intent = new Intent(this.activity.getApplicationContext(), SettingActivity.class);
        }
        this.activity.startActivity(intent);
    }
}
