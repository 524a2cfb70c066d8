package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;

/**
 * Camera button: opens the photo or video choice layout. The permission request happens in
 * cameraOptionCallback.
 */
final class LauncherActivity$11 implements View.OnClickListener {
    final LauncherActivity activity;

    LauncherActivity$11(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onClick(View v) {
        new DialogHelper.LayoutDialog(this.activity, R.layout.view_camera_capture, this.activity.cameraOptionCallback).show();
    }
}
