package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.content.Intent;
import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.page.tutorial.TutorialActivity;

/**
 * Help button: opens the tutorial with no permission check.
 */
final class LauncherActivity$3 implements View.OnClickListener {
    final LauncherActivity activity;

    LauncherActivity$3(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.startActivity(new Intent(this.activity.getApplicationContext(), TutorialActivity.class));
    }
}
