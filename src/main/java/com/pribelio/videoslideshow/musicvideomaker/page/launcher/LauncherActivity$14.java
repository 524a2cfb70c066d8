package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.view.View;

import com.torletro.util.permission.PermissionType;
import com.torletro.util.permission.PermissionUtil;

/**
 * Project list button; storage permission is required before ProjectsActivity opens.
 */
final class LauncherActivity$14 implements View.OnClickListener {
    final LauncherActivity activity;

    LauncherActivity$14(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onClick(View v) {
        PermissionUtil.requestPermission(this.activity, new LauncherActivity$14$1(this), PermissionType.STORAGE);
    }
}
