/*
 * Exports a loaded slideshow project to an MP4 file, then lets the user play or share it. onCreate
 * opens the project in the background, and the resolution radio group and the settings callback
 * choose the profile, frame rate, bitrate and output folder. The export button checks a cache of
 * earlier outputs, free space and purchase state before startProduce hands the timeline to a
 * Producer. The Producer's listener drives the progress dialog, one status notification and the
 * wake lock. On completion it registers the file with the media store. A stored
 * "production.in_progress" flag outlives the activity so a later instance can report an
 * interrupted export.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.torletro.cesar.media.Producer;
import com.torletro.cesar.util.CodecPolicy;
import com.torletro.cesar.renderengine.RenderErrorReporter;
import com.torletro.util.CommonUtils;
import com.torletro.util.DeviceStorage;
import com.torletro.util.config.FeatureCheck;
import com.torletro.util.Size;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.RewardedAdPage;
import com.pribelio.videoslideshow.musicvideomaker.page.StorageLocation;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.splash.SplashActivity;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectErrorCode;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ResultHandler;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsEvent;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsParam;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceCapabilityDetector;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.DurationFormatter;
import com.pribelio.videoslideshow.musicvideomaker.util.PromptFlag;
import com.pribelio.videoslideshow.musicvideomaker.util.WakeLockUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.InAppPurchaseDialog;
import com.pribelio.videoslideshow.musicvideomaker.widget.ProduceProgressDialog;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;
import com.pribelio.videoslideshow.musicvideomaker.widget.WatermarkImage;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fills in the RewardedAdPage hooks; the inherited rewardPending flag lifts both the purchase gate
 * for high resolutions and the watermark in startProduce.
 */
public class ProduceActivity extends RewardedAdPage implements ProduceSettingsFragment.ProduceSettingsListener {
    private static final String LOG_TAG = ProduceActivity.class.getSimpleName();
    /****Notifiction****/
    private final int NOTIFICATION_ID = 5203;
    /**
     * Channel id for the progress notification; on Android 8 and later onCreate creates the
     * channel before the builder posts to it.
     */
    private static final String NOTIFICATION_CHANNEL = "produce";
    NotificationManager notificationManager;
    /**
     * Set to GALLERY only by the gallery button's click; until then it holds the int default 0,
     * which the completion code treats like any non-gallery target.
     */
    @ProduceActivity.ExportTarget
    private int exportTarget;
    /**
     * Holds the in-progress flag, the success count and the last failure time that the rate-us
     * rule reads.
     */
    AppPreferences preferences = new AppPreferences();
    ProduceProgressDialog progressDialog;
    PowerManager.WakeLock wakeLock;
    Producer mProducer;
    /**
     * Null until the project has loaded and defaultProject runs the resolution listener;
     * estimateRequiredBytes, the cache key and startProduce all dereference it.
     */
    VideoProfile resolution;
    /**
     * Frame rate, bitrate and output location start from the stored selections and are replaced by
     * onSettingsChanged; together with resolution they form the cache key for exportedVideos.
     */
    FrameRate frameRate = FrameRate.fromPreferences();
    BitrateQuality bitrate = BitrateQuality.fromPreferences();
    StorageLocation outputLocation = StorageLocation.getSelected();
    private File outputFile;
    ProjectInfo projectInfo;
    /**
     * Stays null until openProject succeeds, and after a load error it stays null for good, so the
     * export button and radio group do nothing.
     */
    ProjectEditor timeline;
    /**
     * Produced videos keyed by their profile settings.
     */
    HashMap<String, ProducedVideo> exportedVideos = new HashMap<>();
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Watermark entry built on the first free export and reused afterwards, so containsClip can
     * find the same object when adding or removing it.
     */
    private TimelineEntry clipRange;
    /**
     * One listener instance serves every production, so its counters are cleared by reset() on
     * start, completion and error.
     */
    private Producer.ProducerListener mProducerListener = new Producer.ProducerListener() {
        // prepared marks the producer's prepare step; scaled records that progress arrived before
        // it, which switches onProgress to the two-phase mapping.
        private boolean prepared = false;
        private boolean scaled = false;
        private int lastProgress = 0;
        private void reset() {
            prepared = false;
            scaled = false;
            lastProgress = 0;
        }

        @Override
        public final void onStart() {
            reset();
        }

        @Override
        public final void onPrepared() {
            App.log(LOG_TAG, "Produce prepared");
            prepared = true;
        }

        // Turns raw producer progress into a single 0-100 bar and pushes it to the dialog and the
        // notification.
        @Override
        public final void onProgress(int progress) {
            // Any positive value before onPrepared means the producer reports the prepare phase as
            // its own 0-100 run, so both phases must be squeezed into one bar.
            if ((progress > 0) && (! prepared))
                scaled = true;

            // Prepare phase takes 0-10 and rendering 10-100: raw 50 before prepare shows 5, raw 50
            // after shows 45+10 = 55, and raw 100 after shows 100. If no progress came before
            // prepare, values pass through unchanged.
            if (scaled) {
                if (prepared)
                    progress = ((int) (progress * 0.9f)) + 10;
                else
                    progress = (int) (progress * 0.1f);
            }

            // The bar never moves backwards: after showing 55, a later raw value mapping to 40
            // still shows 55.
            lastProgress = Math.max(progress, lastProgress);

            final int displayed = lastProgress;
            // Re-acquired on each update, not only when production starts.
            WakeLockUtils.acquireWakeLock(wakeLock);
            progressDialog.setProgress(displayed);
            // Determinate progress with max 100, the same scale as the dialog, plus a percent
            // subtext such as "55%".
            notificationBuilder.setProgress(100, displayed, false).setSubText(String.valueOf(displayed) + "%");
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // Counts the success, releases the wake lock, dismisses the progress dialog, swaps in a
        // fresh Producer, then registers the file; the result dialog waits for the media scan
        // callback.
        @Override
        public final void onComplete() {
            reset();
            preferences.putBoolean("production.in_progress", false);
            // The count is bumped before any dialog is built, so the rate-us rule below already
            // sees this production.
            int successTimes = preferences.getInt("KEY_PRODUCED_SUCCESS_COUNT", 0);
            preferences.putInt("KEY_PRODUCED_SUCCESS_COUNT", successTimes + 1);
            boolean wasProductionCancel = true;

            WakeLockUtils.releaseWakeLock(wakeLock);
            App.log(LOG_TAG, "Produce complete");
            final WaitingDialog mediaScanningDialog = new WaitingDialog.Builder(ProduceActivity.this).build();
            if (progressDialog != null)
                progressDialog.dismiss();

            // The finished producer is cancelled and released and a new one created, so the next
            // export starts on a new instance.
            if (mProducer != null) {
                preferences.putBoolean("production.in_progress", false);
                mProducer.cancel();
                if (wasProductionCancel) {
                    mProducer.release();
                    mProducer = null;
                    createProducer();
                }
            }

            final String src = outputFile.getAbsolutePath();
            String mime = "video/mp4";
            // DATA carries the absolute file path; below API 29 this row is inserted directly
            // before the scan.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, src);
            values.put(MediaStore.Video.Media.MIME_TYPE, mime);
            // Android 10 refuses a path from an app ("Mutation of _data is not allowed"); there the
            // media scan below adds the row.
            if (Build.VERSION.SDK_INT < 29)
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                  /* MediaScannerConnection to notify the media scanner notify media already insert. */
            MediaScannerConnection.scanFile(ProduceActivity.this,
                    new String[]{outputFile.getAbsolutePath()},
                    new String[]{mime},
                    new MediaScannerConnection.OnScanCompletedListener() {

                        // Runs once the media scanner has handled the file; uri is the content URI
                        // it assigned, or null if the file was not added.
                        public final void onScanCompleted(String path, final Uri uri) {
                            mediaScanningDialog.dismiss();

                            ProducedVideo pv = new ProducedVideo(path, uri);
                            // Key is the four setting strings joined by underscores; a later
                            // export with identical settings finds this entry and skips producing
                            // again, while changing any one setting misses it.
                            exportedVideos.put(resolution.toString() + "_" + outputLocation.toString() + "_" + frameRate.toString() + "_" +bitrate.toString(), pv);

                            // With no content URI neither the dialog nor sharing is offered, but
                            // the notification below still switches to the completed state.
                            if (uri != null) {
                                if (exportTarget == ExportTarget.GALLERY) {
                                    // The completion dialog is built inside runOnUiThread; the
                                    // share path below calls shareVideo directly.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The scan can finish after the user has left; showing
                                            // a dialog on a finishing or destroyed activity is
                                            // skipped.
                                            if (isFinishing() || isDestroyed()) {
                                                return;
                                            }
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ProduceActivity.this, R.style.CustomizeAlertDialogStyle);
                                            View dialogView = getLayoutInflater().inflate(R.layout.view_produce_complete_dialog, null);
                                            builder.setView(dialogView);
                                            final AlertDialog alertDialog = builder.create();
                                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialogInterface) {
                                                    notificationManager.cancel(NOTIFICATION_ID);
                                                }
                                            });
                                            alertDialog.show();

                                            Button playBtn = (Button) dialogView.findViewById(R.id.produce_complete_play_button);
                                            if (playBtn != null) {
                                                playBtn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        //Play exported video.
                                                        Intent playIntent = new Intent(Intent.ACTION_VIEW);
                                                        // Looks the URI up again by the current settings key
                                                        // at click time, not the uri captured by this
                                                        // callback.
                                                        playIntent.setDataAndType(
                                                                exportedVideos.get(
                                                                        resolution.toString() + "_" + outputLocation.toString() + "_" + frameRate.toString() + "_" + bitrate.toString())
                                                                        .uri,
                                                                "video/mp4");
                                                        try {
                                                            startActivity(playIntent);
                                                            alertDialog.dismiss();
                                                        } catch (ActivityNotFoundException e) {
                                                            //Do nothing
                                                        }
                                                        notificationManager.cancel(NOTIFICATION_ID);
                                                    }
                                                });
                                            }

                                            Button doneBtn = (Button) dialogView.findViewById(R.id.produce_complete_ok_button);
                                            if (doneBtn != null) {
                                                doneBtn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Rate-us rule, gated by the PRODUCE_SHOW_RATE_US
                                                        // feature flag. Example: no failure in the last 14
                                                        // days, 5 successes and last shown 100 days ago
                                                        // shows the dialog. With only 2 successes, the
                                                        // last-shown time is reset to 0, so after the third
                                                        // success currentTime minus 0 exceeds 90 days and
                                                        // the dialog appears.
                                                        boolean needToShowRateDialog = false;
                                                        if (FeatureCheck.isEnabled(PromptFlag.PRODUCE_SHOW_RATE_US)) {
                                                            AppPreferences appPreferences = new AppPreferences();
                                                            long lastProduceFailTime = appPreferences.getLong("KEY_LAST_PRODUCE_FAIL_DATE");
                                                            long currentTime = System.currentTimeMillis();
                                                            //If produce fail within two weeks, do not show rate us dialog.
                                                            if (currentTime - lastProduceFailTime >= 1209600000L) {
                                                                long producedTimes = appPreferences.getInt("KEY_PRODUCED_SUCCESS_COUNT", 0);
                                                                long lastShow = appPreferences.getLong("KEY_LAST_RATE_APP_DATE");
                                                                //Produced Movies times < 3, set lastShow Date as 0, then it will show after user total produce movies more than 3 times.
                                                                if (producedTimes < 3) {
                                                                    // Writing 0 here is what lets the first check after
                                                                    // reaching three productions pass the 90-day test at
                                                                    // once.
                                                                    appPreferences.putLong("KEY_LAST_RATE_APP_DATE", 0L);
                                                                } else if (currentTime - lastShow >= 7776000000L) {
                                                                    //Rate us dialog will be shown if it has been over 90 days since it was shown last time.
                                                                    needToShowRateDialog = true;
                                                                }
                                                            }
                                                        }
                                                        if (needToShowRateDialog) {
                                                            RateUsDialog.show(ProduceActivity.this);
                                                        }
                                                        alertDialog.dismiss();
                                                        notificationManager.cancel(NOTIFICATION_ID);
                                                    }
                                                });
                                            }
                                            Button shareBtn =
                                                    (Button) dialogView.findViewById(R.id.produce_complete_share_button);
                                            if (shareBtn != null) {
                                                shareBtn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        shareVideo(uri);
                                                        alertDialog.dismiss();
                                                        notificationManager.cancel(NOTIFICATION_ID);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else { // (exportTarget == ExportTarget.SHARE)
                                    shareVideo(uri);
                                }
                            }

                            // Clears the bar and percent subtext and makes the notification
                            // dismissible; the same NOTIFICATION_ID replaces the progress entry.
                            notificationBuilder.setProgress(0, 0, false)
                                    .setContentTitle(getString(R.string.produce_notification_complete_title))
                                    .setContentText(getString(R.string.produce_notification_complete))
                                    .setSubText(null)
                                    .setOngoing(false);

                            // Only when isActivityVisible reports false is the completion raised
                            // to high priority with a sound; otherwise the update stays quiet.
                            if (! isActivityVisible()) {
                                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                notificationBuilder.setSound(RingtoneManager.getDefaultUri(2));
                            }

                            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                        }
                    });
        }

        // Records the failure time, releases the wake lock, recycles the producer on the UI thread
        // and then reports an error message chosen from the error code in a dialog and the
        // notification.
        @Override
        public final void onError(RenderErrorReporter.RenderError error) {
            reset();
            // This timestamp suppresses the rate-us dialog for the following 14 days.
            preferences.putLong("KEY_LAST_PRODUCE_FAIL_DATE", System.currentTimeMillis());
            final boolean wasProductionCancel = true;
            WakeLockUtils.releaseWakeLock(wakeLock);
            // Producer teardown and dialog dismissal are posted to the UI thread, so they may run
            // after the code below in this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WakeLockUtils.releaseWakeLock(wakeLock);
                    if (mProducer != null) {
                        preferences.putBoolean("production.in_progress", false);
                        mProducer.cancel();
                        if (wasProductionCancel) {
                            mProducer.release();
                            mProducer = null;
                            createProducer();
                        }
                    }
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // When the activity is finishing or destroyed, neither the alert nor the error
            // notification is shown.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // suggestion stays empty for every specific code, so the final message ends in a bare
            // newline there.
            String msg, suggestion = "";
            // Specific codes get their own text; all other codes share the decoder message and
            // suggestion. Unsupported media appends the codec info on a new line when it is
            // non-empty, and OpenGL errors put the error description before the suggestion.
            switch (error.code) {
                default:
                    msg = getString(R.string.cannot_produce_movie_decoder_error);
                    suggestion = getString(R.string.cannot_produce_suggestion);
                    if (error.code == RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_UNSUPPORTED) {
                        final String codec = error.mediaInfo;
                        if (!CommonUtils.isEmpty(codec))
                            msg += "\n" + codec;
                    } else if (error.code == RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_OPEN_GL) {
                        suggestion = error.description + "\n" + suggestion;
                    }
                    break;
                case MEDIA_ERROR_NO_ENCODER:
                    msg = getString(R.string.cannot_produce_movie_encoder_error);
                    break;
                // mediaInfo holds the missing file's path and is formatted into the message.
                case MEDIA_NOT_FOUND:
                    final String pathName = error.mediaInfo;
                    msg = getString(R.string.cannot_produce_movie_file_not_found, pathName);
                    break;
                case STORAGE_FULL:
                    msg = getString(R.string.cannot_produce_movie_not_enough_space);
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ProduceActivity.this);
            // Layout is the generic "cannot produce" text, a space, the specific message, a
            // newline and the suggestion.
            builder.setMessage(App.getResString(R.string.cannot_produce_movie) + " " + msg + "\n" + suggestion);
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.show();

            // The notification gets only the specific message, without the suggestion.
            notificationBuilder.setProgress(0, 0, false)
                    .setContentTitle(getString(R.string.produce_notification_error_title))
                    .setContentText(msg)
                    .setOngoing(false);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    };
    /**
     * Export entry point: reuse a cached result if settings match, else validate length and free
     * space and start production.
     */
    private View.OnClickListener exportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Drops rapid repeat taps and taps made before the project has loaded.
            if (DeviceUtils.isDoubleClick() || timeline == null) {
                return;
            }

            if (v.getId() == R.id.btn_export_to_gallery) {
                exportTarget = ExportTarget.GALLERY;
            }

            // Cache hit when a video already exists for the exact resolution, location, frame rate
            // and bitrate strings; no new file is produced.
            if (exportedVideos.containsKey(
                    resolution.toString() + "_" + outputLocation.toString() + "_" + frameRate.toString() + "_" +bitrate.toString())) {
                final ProducedVideo video = exportedVideos.get(
                        resolution.toString() + "_" + outputLocation.toString() + "_" + frameRate.toString() + "_" +bitrate.toString());
                // Already produced with the same settings, so reuse it.
                if (exportTarget == ExportTarget.GALLERY) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Same completion dialog as after a fresh production; Play looks the URI up by
                    // the current key, while Share uses the cached entry's uri.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProduceActivity.this, R.style.CustomizeAlertDialogStyle);
                    View dialogView = getLayoutInflater().inflate(R.layout.view_produce_complete_dialog, null);
                    builder.setView(dialogView);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            notificationManager.cancel(NOTIFICATION_ID);
                        }
                    });
                    alertDialog.show();

                    Button playBtn = (Button) dialogView.findViewById(R.id.produce_complete_play_button);
                    if (playBtn != null) {
                        playBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Play exported video.
                                Intent playIntent = new Intent(Intent.ACTION_VIEW);
                                playIntent.setDataAndType(
                                        exportedVideos.get(
                                                resolution.toString() + "_" + outputLocation.toString() + "_" + frameRate.toString() + "_" + bitrate.toString())
                                                .uri,
                                        "video/mp4");
                                try {
                                    startActivity(playIntent);
                                    alertDialog.dismiss();
                                } catch (ActivityNotFoundException e) {
                                    //Do nothing
                                }
                                notificationManager.cancel(NOTIFICATION_ID);
                            }
                        });
                    }

                    Button doneBtn = (Button) dialogView.findViewById(R.id.produce_complete_ok_button);
                    if (doneBtn != null) {
                        doneBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Same rate-us rule as the Done button in the fresh-production
                                // dialog.
                                boolean needToShowRateDialog = false;
                                if (FeatureCheck.isEnabled(PromptFlag.PRODUCE_SHOW_RATE_US)) {
                                    AppPreferences appPreferences = new AppPreferences();
                                    long lastProduceFailTime = appPreferences.getLong("KEY_LAST_PRODUCE_FAIL_DATE");
                                    long currentTime = System.currentTimeMillis();
                                    //If produce fail within two weeks, do not show rate us dialog.
                                    if (currentTime - lastProduceFailTime >= 1209600000L) {
                                        long producedTimes = appPreferences.getInt("KEY_PRODUCED_SUCCESS_COUNT", 0);
                                        long lastShow = appPreferences.getLong("KEY_LAST_RATE_APP_DATE");
                                        //Produced Movies times < 3, set lastShow Date as 0, then it will show after user total produce movies more than 3 times.
                                        if (producedTimes < 3) {
                                            appPreferences.putLong("KEY_LAST_RATE_APP_DATE", 0L);
                                        } else if (currentTime - lastShow >= 7776000000L) {
                                            //Rate us dialog will be shown if it has been over 90 days since it was shown last time.
                                            needToShowRateDialog = true;
                                        }
                                    }
                                }
                                if (needToShowRateDialog) {
                                    RateUsDialog.show(ProduceActivity.this);
                                }
                                alertDialog.dismiss();
                                notificationManager.cancel(NOTIFICATION_ID);
                            }
                        });
                    }
                    Button shareBtn =
                            (Button) dialogView.findViewById(R.id.produce_complete_share_button);
                    if (shareBtn != null) {
                        shareBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                shareVideo(video.uri);
                                alertDialog.dismiss();
                                notificationManager.cancel(NOTIFICATION_ID);
                            }
                        });
                    }
                } else {
                    // Any target other than GALLERY shares the cached URI directly; with a null
                    // URI the click does nothing.
                    Log.i(LOG_TAG, "The profile for video has already exported before.");
                    if (video.uri != null) {
                        // (exportTarget == ExportTarget.SHARE)
                        shareVideo(video.uri);
                    }
                }
                return;
            }

            if (timeline == null)
                return;

            // Zero or negative duration cannot produce a file; the user gets a message and nothing
            // starts.
            if (timeline.getDuration() <= 0) {
                App.showMessage(R.string.cannot_produce_movie_length_0);
                return;
            }

            // Built once per activity and reused for later exports; startProduce relies on it
            // existing.
            if (progressDialog == null) {
                progressDialog = new ProduceProgressDialog(ProduceActivity.this, (byte) 0);
                progressDialog.setTitle(getString(R.string.dialog_produce_title));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setProgressNumberFormat(null);
                // Not cancelable by back or outside taps, so the cancel button below is the only
                // way to stop from this dialog.
                progressDialog.setCancelable(false);
                // Cancels the producer on the UI thread, clears the in-progress flag and dismisses
                // the dialog; the notification is cancelled at once from the click handler.
                progressDialog.cancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProduceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WakeLockUtils.releaseWakeLock(wakeLock);
                                if (mProducer != null) {
                                    preferences.putBoolean("production.in_progress", false);
                                    mProducer.cancel();
                                    boolean wasProductionCancel = false;
                                    if (wasProductionCancel) {
                                        mProducer.release();
                                        mProducer = null;
                                        createProducer();
                                    }
                                }
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                            }
                        });
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                };
            }

            // Free space must exceed the estimate plus 100 MiB (104,857,600 bytes) of headroom.
            long MB100 = 1024L * 1024L * 100L;
            final long estimated = estimateRequiredBytes();
            long required = estimated + MB100;
            // Measured on the directory of the currently selected output location.
            long available = CodecPolicy.getAvailableBytes(outputLocation.getDirectory().getPath());
            // Example: a 60-second 720p export estimated at 50,400,000 bytes needs 155,257,600
            // bytes; with 150 MiB (157,286,400) free it starts, with 140 MiB free the reminder
            // appears. Equal values also block.
            if (required >= available) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProduceActivity.this);
                builder.setTitle(App.getResString(R.string.storage_remind_title));
                String outputSpace = App.getResString(R.string.storage_remind_desc);
                // Shows the required size including headroom, truncated to one decimal:
                // 155,257,600 bytes times 10, divided twice by 1024 with integer division, gives
                // 1480, displayed as "148.0 MB".
                final String ESTIMATED = App.getResString(R.string.estimated_file_size,
                        new Object[]{((int) ((10 * required) / 1024 / 1024) / 10.0) + " MB"});
                outputSpace = outputSpace + "\n" + ESTIMATED;
                builder.setMessage(outputSpace);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //Do nothing
                    }
                });
                AlertDialog myDialog = builder.create();
                myDialog.show();
            } else {
                // false keeps the purchase check in startProduce active.
                startProduce(false);
            }
        }
    };
    /**
     * Maps the checked radio id to a VideoProfile and resizes the timeline to it; ignored until
     * the project has loaded.
     */
    private RadioGroup.OnCheckedChangeListener resolutionChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (timeline == null)
                return;

            // 2160p forces 30 fps; any other choice reloads FrameRate.fromPreferences(), replacing
            // a frame rate set through onSettingsChanged.
            frameRate = checkedId == R.id.produce_profile_2160p ? FrameRate.FR30 : FrameRate.fromPreferences();
            // default falls through to 720p, so -1 (nothing checked) or an unknown id yields 720p.
            // Wide-aspect timelines take the VideoProfilePortrait constants and the rest take
            // VideoProfileLandscape.
            switch (checkedId) {
                default:
                case R.id.produce_profile_720p:
                    resolution = timeline.isWideAspect()
                            ? VideoProfilePortrait._720P : VideoProfileLandscape._720P;
                    break;
                case R.id.produce_profile_1080p:
                    resolution = timeline.isWideAspect()
                            ? VideoProfilePortrait._1080P : VideoProfileLandscape._1080P;
                    break;
                case R.id.produce_profile_2160p:
                    resolution = timeline.isWideAspect()
                            ? VideoProfilePortrait._2160P : VideoProfileLandscape._2160P;
                    break;
                case R.id.produce_profile_480p:
                    resolution = timeline.isWideAspect()
                            ? VideoProfilePortrait._480P : VideoProfileLandscape._480P;
                    break;
            }
            // The project is drawn at the chosen profile's frame size.
            timeline.width = resolution.getWidth();
            timeline.height = resolution.getDisplayHeight();
        }
    };

    /**
     * Null until the project has loaded and the resolution listener has run.
     */
    @Override
    public final VideoProfile getProfile() {
        return resolution;
    }

    /**
     * ProduceSettingsListener callback; the new values take effect in the next cache lookup and
     * production.
     */
    @Override
    public final void onSettingsChanged(StorageLocation location, FrameRate fps, BitrateQuality ratio) {
        outputLocation = location;
        frameRate = fps;
        bitrate = ratio;
    }

    /**
     * Sets up the UI, producer, wake lock and notification builder, then opens the project in the
     * background; export stays inert until that load succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_produce);
        setToolbarTitle(R.string.activity_produce_title);

        // Without a project extra there is nothing to export, so the activity closes before any
        // setup.
        projectInfo = getIntent().getParcelableExtra("intent.project_info");
        if (projectInfo == null) {
            finish();
            return;
        }

        // The reward flag comes from the launching intent and is sent back unchanged through
        // sendResult.
        setRewardPending(getIntent().getBooleanExtra("com.pribelio.videoslideshow.musicvideomaker.rd", false));

        // Cleared only on a fresh launch; on recreation the stored value survives so
        // onRestoreInstanceState can tell that a production was cut off.
        if (savedInstanceState == null)
            preferences.putBoolean("production.in_progress", false);

        // Created once; acquired on start and on progress, released on completion, error and
        // cancel.
        wakeLock = WakeLockUtils.newWakeLock("Produce");

        // A Producer exists before any export; a constructor failure becomes an
        // IllegalStateException thrown out of onCreate.
        createProducer();

        ((Button) findViewById(R.id.btn_export_to_gallery)).setOnClickListener(exportClickListener);

        /*****************************/
        /** Output config radioGroup **/
        /******************************/
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.outputConfigRadioGroup);
        if (radioGroup != null) {
            // 2160p and 1080p options are hidden when DeviceCapabilityDetector reports no support;
            // the other options stay visible.
            if (!DeviceCapabilityDetector.supports2160To2160Encode()) {
                AppCompatRadioButton view2160p = (AppCompatRadioButton) radioGroup.findViewById(R.id.produce_profile_2160p);
                if (view2160p != null) {
                    view2160p.setVisibility(View.GONE);
                }
            }

            if (!DeviceCapabilityDetector.supports1080To1080Encode()) {
                AppCompatRadioButton view1080p = (AppCompatRadioButton) radioGroup.findViewById(R.id.produce_profile_1080p);
                if (view1080p != null) {
                    view1080p.setVisibility(View.GONE);
                }
            }

            radioGroup.setOnCheckedChangeListener(resolutionChangedListener);
        }

        Button produceSettingsBtn = (Button) findViewById(R.id.btn_produce_settings);
        produceSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Show produce settings dialog.
                if (isActivityVisible()) {
                    // Settings come back through onSettingsChanged, which this activity implements
                    // as ProduceSettingsListener.
                    ProduceSettingsFragment produceSettingsFrag = new ProduceSettingsFragment();
                    produceSettingsFrag.setStyle(0, R.style.AppTheme);
                    produceSettingsFrag.show(getFragmentManager(), "ProduceSettingsDialogFragment");
                }
            }
        });
        // Runs after the project loads: defaults to 720p, then replays the group's checked id
        // through the listener so a selection made before loading is applied.
        final Runnable defaultProject = new Runnable() {
            @Override
            public void run() {
                resolution = timeline.isWideAspect() ?
                        VideoProfilePortrait._720P : VideoProfileLandscape._720P;

                /********************************************************************/
                /** Set output config based on selected item on outputConfigRadioGroup **/
                /********************************************************************/
                final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.outputConfigRadioGroup);
                resolutionChangedListener.onCheckedChanged(radioGroup, radioGroup.getCheckedRadioButtonId());
            }
        };

        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT refreshes the same pending intent on each
        // creation instead of adding another. Android 12 asks whether it may be changed: it may not.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 shows a notification only on a channel; a quiet one, as the progress updates
        // it often.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.dialog_produce_title), NotificationManager.IMPORTANCE_LOW));
        }
        // One builder is shared by progress, completion, error and start updates, each changing
        // its title, text and flags before posting under the same id.
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.mipmap.ic_stat_notification);
        notificationBuilder.setColor(getResources().getColor(R.color.notification_background_color));
        notificationBuilder.setContentIntent(pendingIntent);
        // Tapping the notification opens the splash screen without removing it; it is removed only
        // by the explicit cancel calls.
        notificationBuilder = notificationBuilder.setAutoCancel(false);

        /****Open Project****/
        WaitingDialog.Builder dialogBuilder = new WaitingDialog.Builder(ProduceActivity.this);
        dialogBuilder.delayMillis = 300L;
        final WaitingDialog dialog = dialogBuilder.build();
        boolean allForZdd = true;
        final ResultHandler openProjectResultHandler = new ResultHandler(handler) {
            @Override
            public void onResult(Object result) {
                ProjectEditor newTimeline = (ProjectEditor) result;
                dialog.dismiss();
                // timeline must be assigned before defaultProject runs, because the resolution
                // listener returns early while it is null.
                timeline = newTimeline;
                defaultProject.run();
            }

            @Override
            public void onError(Object error) {
                // Missing-clip, missing-clips and out-of-date codes get specific messages; any
                // other error reports the project file as gone, using its file name.
                ProjectErrorCode errorCode = (ProjectErrorCode) error;
                dialog.dismiss();

                if (ProjectErrorCode.PROJECT_CLIP_MISSING == errorCode)
                    showErrorMessage(getString(R.string.project_loaded_clip_missing));
                else if (ProjectErrorCode.PROJECT_CLIPS_MISSING == errorCode)
                    showErrorMessage(getString(R.string.project_loaded_clips_missing));
                else if (ProjectErrorCode.APP_OUT_OF_DATE == errorCode)
                    showErrorMessage(getString(R.string.project_load_fail_new_version));
                else
                    showErrorMessage(getString(R.string.project_file_gone, projectInfo.fileName));
            }
        };

        // Loads asynchronously; results arrive through openProjectResultHandler's onResult or
        // onError.
        ProjectManager.openProject(projectInfo, allForZdd, openProjectResultHandler);
    }

    /**
     * Runs when the activity is recreated from saved state; resends the reward result and reports
     * a production that was still flagged as running.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        sendResult();

        // The flag is set when production starts and cleared on completion, error or cancel, so
        // true here means the earlier instance died mid-export; it is cleared before the notice so
        // it is reported once.
        if (preferences.getBoolean("production.in_progress", false)) {
            preferences.putBoolean("production.in_progress", false);
            DialogHelper.showAlertDialog(ProduceActivity.this, getString(R.string.notice_production_terminated));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.produce_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.produceMenuHome:
                // Opens the launcher unless this is a rapid repeat tap; the item counts as handled
                // either way.
                if (!DeviceUtils.isDoubleClick())
                    startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
                return true;
            default:
                return false;
        }
    }

    /**
     * Releases the producer and dialog and removes the notification; the in-progress flag is left
     * unchanged for a later instance to read.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mProducer != null) {
            mProducer.release();
            mProducer = null;
        }

        if (progressDialog != null)
            progressDialog.dismiss();

        // A still-running production at destroy time is announced only when isDevOptionEnabled
        // reports true.
        if (preferences.getBoolean("production.in_progress", false) && DeviceStorage.isDevOptionEnabled(getApplicationContext())) {
            App.showMessage(R.string.notice_production_terminated_dev_finish);
        }

        // notificationManager is set to null here, after the notification has been removed.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            notificationManager = null;
        }
    }

    /**
     * Offers a reward ad only when no reward is pending and the device supports 1080p encoding.
     */
    @Override
    protected final boolean shouldOfferRewardAd() {
        return !rewardPending && DeviceCapabilityDetector.supports1080To1080Encode();
    }

    @Override
    protected final String getRewardAdUnitId() {
        return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }

    /**
     * Reports the reward to the caller, then starts production with the purchase check bypassed.
     */
    @Override
    protected final void onRewardEarned() {
        sendResult();
        startProduce(true);
    }

    /**
     * Returns rewardPending to the caller with RESULT_OK under the same extra key that was read in
     * onCreate.
     */
    private void sendResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.pribelio.videoslideshow.musicvideomaker.rd", rewardPending);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Only the exception message is carried into the IllegalStateException, not the exception
     * itself as its cause.
     */
    final void createProducer() {
        try {
            mProducer = new Producer();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /*
     *  Return estimated target file size in bytes.
     *  6x for 2160p, 1.5x for 1080p, 0.7x for 720p, 0.2x otherwise, scaled by 1.2
     *  and by the selected bit rate relative to the medium 30-fps bit rate.
     */
    private long estimateRequiredBytes() {
        // Duration is in microseconds, the unit used for clipRange.endUs. Example: 720p for 60 s
        // at medium quality and 30 fps gives 0.7 × 1.2 × 60,000,000 = 50,400,000 bytes; a selected
        // bitrate twice the medium-30 one doubles it to 100,800,000.
        long duration = timeline.getDuration();
        int width = resolution.getHeight();
        // The rate is chosen by the profile's height: 2160, 1080, 720, or 0.2 for any other value.
        float rawMBps = width == 2160 ? 6f : (width == 1080 ? 1.5f : (width == 720 ? 0.7f : 0.2f));
        return (long) (rawMBps * 1.2f * duration
                / resolution.getBitrate(BitrateQuality.MEDIUM, 30)
                * resolution.getBitrate(bitrate, frameRate.getFps()));
    }

    /**
     * ignorePurchase is true after a purchase or an earned reward, and false from the export
     * button.
     */
    private void startProduce(boolean ignorePurchase) {
        // Profiles other than 480p and 720p require the upgrade flag or a pending reward;
        // otherwise the purchase dialog opens and production does not start.
        if (!ignorePurchase && !rewardPending
                && (resolution.getResId() != R.id.produce_profile_480p && resolution.getResId() != R.id.produce_profile_720p)
                && !BillingManager.isUpgradeFlagSet()) {

            Analytics.trackIapDialogTrigger(1);

            showPurchaseDialog(0, new InAppPurchaseDialog.PurchaseListener() {
                @Override
                public void onPurchased() {
                    // Production restarts only if the upgrade flag is actually set after the
                    // purchase callback.
                    if (BillingManager.isUpgradeFlagSet())
                        startProduce(true);
                }

                @Override
                public void onPurchaseFailed(int resultCode) {
                    // A failure code of 2 is routed to onPurchased, which still restarts only when
                    // the upgrade flag is set.
                    if (resultCode == 2)
                        onPurchased();
                }

                @Override
                public void onDismissed() {
                    handlePurchaseDismissed();
                }
            });
        } else if (isFinishing() || isDestroyed()) {
            return;
        } else {
            // Select output file name
            String fileNewName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
                    .format(System.currentTimeMillis()) + ".mp4";
            // Named from the local time to the second plus ".mp4", inside the selected location's
            // directory.
            outputFile = new File(outputLocation.getDirectory(), fileNewName);

            // The dialog shows the full output path and restarts at zero.
            progressDialog.setMessage(outputFile.getAbsolutePath());
            progressDialog.setProgress(0);
            progressDialog.show();

            // Free exports, without upgrade or pending reward, get a watermark clip covering the
            // whole timeline.
            if (!BillingManager.isUpgradeFlagSet() && !rewardPending) {
                if (timeline != null) {
                    long totalDuration = timeline.getDuration();
                    // Built once, spanning 0 to the current duration; later productions reuse this
                    // entry and its original end time.
                    if (clipRange == null) {
                        clipRange = new TimelineEntry();
                        clipRange.beginUs = 0;
                        clipRange.endUs = totalDuration;
                    }
                    WatermarkImage watermarkImage;
                    // The SD watermark is used for 480p and the HD one for every other profile.
                    if (resolution.getResId() == R.id.produce_profile_480p) {
                        watermarkImage = WatermarkImage.SD;
                    } else {
                        watermarkImage = WatermarkImage.HD;
                    }
                    // The watermark is a drawable-backed MediaClip whose position and size ratios
                    // depend on the timeline's aspect.
                    Clip clip = new MediaClip("drawable://" + watermarkImage.resourceName,
                            null,
                            watermarkImage.image.width,
                            watermarkImage.image.height,
                            0,
                            watermarkImage.getXRatio(timeline.isNotWideAspect()),
                            watermarkImage.getYRatio(timeline.isNotWideAspect()),
                            watermarkImage.getWidthRatio(timeline.isNotWideAspect()),
                            watermarkImage.getHeightRatio(timeline.isNotWideAspect()));
                    clip.inTimeUs = 0;
                    clip.outTimeUs = totalDuration;
                    clip.originalDurationUs = -1;

                    clipRange.clip = clip;
                    // Inserted into track 4, creating that track first if it does not exist; the
                    // containsClip check prevents a second copy on repeated exports.
                    if (!timeline.containsClip(clipRange)) {
                        if (timeline.data.getTrack(4) == null)
                            timeline.data.addTrack(4);
                        timeline.insertClip(4,
                                -1,
                                clipRange);
                    }
                }
            } else if (timeline != null) {
                // Upgraded or rewarded exports strip a watermark left by an earlier free export,
                // then drop the extra track.
                if (timeline.containsClip(clipRange)) {
                    timeline.removeClipFromTrack(4, clipRange);
                }
                timeline.removeExtraTrack();
            }

            // Held for the whole production and released in onComplete, onError or the cancel
            // button.
            WakeLockUtils.acquireWakeLock(wakeLock);

            // Start producing
            boolean needsExtraEncoder = !DeviceCapabilityDetector.supports1080To1080Encode();

            long _4GB = 4L * 1024L * 1024L * 1024L;
            final long estimated = estimateRequiredBytes();
            // Example: 2160p at medium quality and 30 fps for 10 minutes estimates 7.2 ×
            // 600,000,000 = 4,320,000,000 bytes, at least 4 GiB (4,294,967,296), so the large-file
            // option is set.
            boolean useLargeFile = estimated >= _4GB;

            // Bitrate in the unit VideoProfile.getBitrate returns, for the selected quality and
            // fps.
            int bitRate = resolution.getBitrate(bitrate, frameRate.getFps());

            // Render size is the timeline size that the resolution listener copied from the
            // profile's width and display height.
            Size proxySize = new Size(
                    timeline.width,
                    timeline.height
            );

            // The producer reports back through mProducerListener.
            mProducer.start(timeline,
                    resolution,
                    frameRate.getFps(),
                    bitRate,
                    proxySize,
                    needsExtraEncoder,
                    useLargeFile,
                    outputFile,
                    this.mProducerListener);

            Map<Analytics.ParamKey, String> produceMap = new HashMap<>();
            produceMap.put(AnalyticsParam.RESOLUTION, resolution.toString());
            produceMap.put(AnalyticsParam.SAVE_LOCATION, outputLocation.toString());
            produceMap.put(AnalyticsParam.BITRATE, bitrate.label);
            produceMap.put(AnalyticsParam.FRAME_RATE, frameRate.toString());
            // getDuration is in microseconds, so dividing by 1000 buckets by milliseconds.
            produceMap.put(AnalyticsParam.DURATION, DurationFormatter.toDurationBucket(timeline.getDuration() / 1000));
            Analytics.trackEvent(AnalyticsEvent.PRODUCE_PROFILE, produceMap);

            // Set only after start is called; onRestoreInstanceState and onDestroy read it.
            preferences.putBoolean("production.in_progress", true);
            // Resets the shared builder to an ongoing, silent, default-priority progress state,
            // replacing any earlier completion or error entry under the same id.
            NotificationCompat.Builder produceNotification = notificationBuilder.setContentTitle(getString(R.string.dialog_produce_title)).setContentText(null);
            produceNotification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            produceNotification.setSound(null).setOngoing(true);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Opens a chooser for ACTION_SEND with the video URI as the stream; if no activity can handle
     * it, the error is only logged.
     */
    private void shareVideo(Uri uri) {
        Intent videoShare = new Intent(Intent.ACTION_SEND);
        videoShare.setType("video/mp4");
        videoShare.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivity(Intent.createChooser(videoShare, App.getResString(R.string.share_intent_title)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Exception in shareVideo : " + e.toString());
        }
    }

    /****ProducedVideo****/
    final class ProducedVideo {
        /**
         * filePath and uri come from the media scanner callback, so uri may be null.
         */
        final String filePath;
        final Uri uri;

        ProducedVideo(String filePath, Uri uri) {
            this.filePath = filePath;
            this.uri = uri;
        }
    }

    /**
     * Source-only int constants marking where a finished export goes; exportTarget starts at 0,
     * which is neither value.
     */
    @IntDef({ExportTarget.GALLERY, ExportTarget.SHARE})
    @Retention(RetentionPolicy.SOURCE)
    private @interface ExportTarget {
        int GALLERY = 1;
        int SHARE = 2;
    }
}
