package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.content.Intent;

import com.torletro.util.permission.PermissionCallback;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaPickerActivity;

/**
 * Opens the media picker on tab 1 with the storyboard, like the path after a capture but with no
 * item to focus. A refusal goes to handlePermissionDenied.
 */
final class LauncherActivity$6 extends PermissionCallback {
    final LauncherActivity activity;

    LauncherActivity$6(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onPermissionGranted() {
        LauncherActivity launcherActivity = this.activity;
        Intent intent = new Intent(this.activity.getApplicationContext(), MediaPickerActivity.class);
        intent.putExtra("mediapicker.Tab_Types", 1);
        intent.putExtra("mediapicker.Show_Storyboard", true);
        launcherActivity.startActivity(intent);
    }

    @Override
    public final void onPermissionDenied(boolean neverAskAgain) {
        this.activity.handlePermissionDenied(neverAskAgain);
    }
}
