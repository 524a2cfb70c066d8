package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.view.View;

import com.torletro.util.permission.PermissionType;
import com.torletro.util.permission.PermissionUtil;

/**
 * Small videos button, shown instead of the videos button once an ad has loaded. It opens the same
 * list as LauncherActivity$15.
 */
final class LauncherActivity$16 implements View.OnClickListener {
    final LauncherActivity activity;

    LauncherActivity$16(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onClick(View v) {
        PermissionUtil.requestPermission(this.activity, new LauncherActivity$5(this.activity), PermissionType.STORAGE);
    }
}
