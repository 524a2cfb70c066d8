package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.view.View;

import com.torletro.util.permission.PermissionType;
import com.torletro.util.permission.PermissionUtil;

/**
 * Videos button. It shares LauncherActivity$5 with the small videos button, so both open the same
 * video list.
 */
final class LauncherActivity$15 implements View.OnClickListener {
    final LauncherActivity activity;

    LauncherActivity$15(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void onClick(View v) {
        PermissionUtil.requestPermission(this.activity, new LauncherActivity$5(this.activity), PermissionType.STORAGE);
    }
}
