package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.torletro.util.CommonUtils;
import com.torletro.util.FileUtils;
import com.torletro.util.permission.PermissionCallback;
import com.pribelio.videoslideshow.musicvideomaker.App;

import java.io.File;

/**
 * Starts the camera after storage permission is granted. isVideo picks video capture (request
 * 30001) or photo capture (30003); these codes must match onActivityResult.
 */
final class LauncherActivity$4 extends PermissionCallback {
    final LauncherActivity activity;
    final boolean isVideo;

    LauncherActivity$4(LauncherActivity launcherActivity, boolean isVideo) {
        this.activity = launcherActivity;
        this.isVideo = isVideo;
    }

    @Override
    public final void onPermissionGranted() {
        Intent intent;
        int requestCode;
        File outputPath;
        if (this.isVideo) {
            intent = new Intent("android.media.action.VIDEO_CAPTURE");
            requestCode = 30001;
            // Below API 24, video is written to a timestamped file in 100AcD_Capture. From API 24
            // no output extra is given, so the camera picks the location and onActivityResult
            // falls back to the URI in the result intent.
            if (Build.VERSION.SDK_INT < 24) {
                outputPath = FileUtils.getRootDirectory();
                outputPath = new File(outputPath, "100AcD_Capture");
                FileUtils.ensureDirectory(outputPath);
                this.activity.captureUri = Uri.fromFile(new File(outputPath, "AcD_" + CommonUtils.formatFileTimestamp(System.currentTimeMillis()) + ".mp4"));
                intent.putExtra("output", this.activity.captureUri);
            }
            // A videoQuality of 1 asks for high quality (MediaStore.EXTRA_VIDEO_QUALITY).
            intent.putExtra("android.intent.extra.videoQuality", 1);
        } else {
            intent = new Intent("android.media.action.IMAGE_CAPTURE");
            requestCode = 30003;
            outputPath = FileUtils.getRootDirectory();
            outputPath = new File(outputPath, "100AcD_Capture");
            FileUtils.ensureDirectory(outputPath);
            this.activity.captureUri = Uri.fromFile(new File(outputPath, "AcD_" + CommonUtils.formatFileTimestamp(System.currentTimeMillis()) + ".jpg"));
            intent.putExtra("output", this.activity.captureUri);
        }
        try {
            this.activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            App.showDebugMessage("R&D: No Camera activity found.");
        }
    }

    @Override
    public final void onPermissionDenied(boolean neverAskAgain) {
        this.activity.handlePermissionDenied(neverAskAgain);
    }
}
