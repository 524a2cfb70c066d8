package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.view.View;

import com.torletro.util.permission.PermissionType;
import com.torletro.util.permission.PermissionUtil;

/**
 * Edit button: after storage permission is granted, LauncherActivity$6 opens the media picker with
 * the storyboard.
 */
final class LauncherActivity$12 implements View.OnClickListener {
    final LauncherActivity activity;

    LauncherActivity$12(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onClick(View v) {
        PermissionUtil.requestPermission(this.activity, new LauncherActivity$6(this.activity), PermissionType.STORAGE);
    }
}
