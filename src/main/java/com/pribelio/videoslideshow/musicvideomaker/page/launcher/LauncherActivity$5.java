package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.content.Intent;

import com.torletro.util.permission.PermissionCallback;
import com.pribelio.videoslideshow.musicvideomaker.page.videolister.VideoListerActivity;

/**
 * Opens the video list once storage permission is granted. LauncherActivity$15 and $16 both use
 * it, and a refusal goes to handlePermissionDenied.
 */
final class LauncherActivity$5 extends PermissionCallback {
    final LauncherActivity activity;

    LauncherActivity$5(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onPermissionGranted() {
        this.activity.startActivity(new Intent(this.activity.getApplicationContext(), VideoListerActivity.class));
    }

    @Override
    public final void onPermissionDenied(boolean neverAskAgain) {
        this.activity.handlePermissionDenied(neverAskAgain);
    }
}
