package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.content.Intent;

import com.torletro.util.permission.PermissionCallback;
import com.pribelio.videoslideshow.musicvideomaker.page.project.ProjectsActivity;

/**
 * A grant opens the project list. A refusal is passed to handlePermissionDenied on the activity.
 */
final class LauncherActivity$14$1 extends PermissionCallback {
    final LauncherActivity$14 outer;

    LauncherActivity$14$1(LauncherActivity$14 launcherActivity_14) {
        this.outer = launcherActivity_14;
    }

    @Override
    public final void onPermissionGranted() {
        this.outer.activity.startActivity(new Intent(this.outer.activity.getApplicationContext(), ProjectsActivity.class));
    }

    @Override
    public final void onPermissionDenied(boolean neverAskAgain) {
        this.outer.activity.handlePermissionDenied(neverAskAgain);
    }
}
