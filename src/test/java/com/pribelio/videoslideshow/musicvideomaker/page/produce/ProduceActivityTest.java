/*
 * Tests the export page as a user drives it: a saved project is opened from the page's intent and
 * exported with the page's buttons and dialogs. setUp mounts storage, reports plenty of free
 * space, adds fake AVC and AAC encoders, clears the muxer's recorded samples and deletes earlier
 * movies, so counts start from zero. The export helper presses the export button and waits for the
 * completion dialog. press() resets the click debounce before each press. Tests check the written
 * movie, notifications, the media store row, purchase and ad dialogs, settings, and the rate
 * prompt, and tearDown destroys the page so its producer's thread ends.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.StorageLocation;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivity;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.PrefsHelper;
import com.pribelio.videoslideshow.musicvideomaker.util.PromptFlag;
import com.pribelio.videoslideshow.musicvideomaker.widget.InAppPurchaseDialog;
import com.pribelio.videoslideshow.musicvideomaker.widget.RewardedAdDialog;
import com.torletro.cesar.media.MuxerWriterTest;
import com.torletro.cesar.media.SampleMuxer;
import com.torletro.cesar.player.MoviePlayerTest;
import com.torletro.util.SeenFlagStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The export page as a user runs it: a saved project opened from its intent, exported with the
 * page's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ProduceActivityTest {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, used to move stored dates back by whole days.
     */
    private static final long DAY = 24L * 3600L * 1000L;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by open(). Every test calls open(), so tearDown always has a controller.
     */
    private ActivityController<ProduceActivity> controller;

    /** The page, left at the end of each test (its producer's thread ends). */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Before
    public void setUp() throws Exception {
        ProjectManagerTest.mountStorage();
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        // Adds fake AVC and AAC encoders; the AVC encoder's 1920x1080 format lets 1080p be chosen
        // when the upgrade is set.
        MuxerWriterTest.addEncoder("OMX.test.avc.encoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080));
        MuxerWriterTest.addEncoder("OMX.test.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        // Samples are recorded by MIME type across exports, so they are cleared here and each test
        // counts only its own frames.
        SampleMuxer.samples.clear();
        for (File movie : movies()) {
            movie.delete();
        }
    }

    /** The player's project (its video on disk), without its music. */
    private ProjectEditor project() throws Exception {
        // newFile makes an empty file; MoviePlayerTest.project then uses its path for the video
        // clip.
        File video = folder.newFile("clip.mp4");
        ProjectEditor editor = MoviePlayerTest.project(folder.getRoot(), video.getPath(), MoviePlayerTest.MUSIC);
        // Removes the first clip on track 2.
        editor.removeClipFromTrack(2, editor.getClipAt(2, 0));
        ((TextClip) editor.getClipAt(1, 0).clip).setFontPath("__DEFAULT__");
        return editor;
    }

    private ProjectInfo saved() throws Exception {
        return save(project());
    }

    private static ProjectInfo save(ProjectEditor editor) throws Exception {
        ProjectInfo info = ProjectManagerTest.create();
        assertNull(ProjectManagerTest.save(info, editor).error);
        return info;
    }

    /**
     * The controller is kept for tearDown and recreate(). timeline is filled after loading, so
     * open() waits for it.
     */
    private ProduceActivity open(ProjectInfo info) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProduceActivity.class)
                .putExtra("intent.project_info", info);
        controller = Robolectric.buildActivity(ProduceActivity.class, intent).setup();
        final ProduceActivity page = controller.get();
        await(() -> page.timeline != null);
        return page;
    }

    /** Presses a view of the page or of a dialog, as a first press (a quick second one is ignored). */
    private static void press(Object window, int id) {
        // The page drops a click that comes too soon after the last one, based on a static time
        // field. Setting it to 0 makes every press count as the first.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "lastClickTime", 0L);
        View view = window instanceof Dialog ? ((Dialog) window).findViewById(id) : ((Activity) window).findViewById(id);
        view.performClick();
        // Idling the main looper runs whatever the click posted, such as showing a dialog, before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Exports and waits for the completion dialog. */
    private static Dialog export(ProduceActivity page) throws Exception {
        press(page, R.id.btn_export_to_gallery);
        // Several dialogs can be the latest one along the way. Only the completion dialog has
        // produce_complete_ok_button, so the wait ends on that one.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.produce_complete_ok_button) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static File[] movies() {
        File[] movies = StorageLocation.PRIMARY_EXTERNAL_STORAGE.getDirectory().listFiles();
        // listFiles() returns null when the directory does not exist, so that case is treated as
        // no movies.
        return movies == null ? new File[0] : movies;
    }

    private static List<Notification> notifications(Activity page) {
        return shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void exportAt720pWritesTheMovieAndTellsOfIt() throws Exception {
        ProduceActivity page = open(saved());
        Dialog done = export(page);

        // The export writes exactly one file into the primary external storage directory.
        assertEquals(1, movies().length);
        File movie = movies()[0];
        assertTrue(movie.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertTrue(movie.length() > 0);
        assertEquals(30 * 3, SampleMuxer.samples.get("video/avc").size());
        assertFalse(SampleMuxer.samples.get("audio/mp4a-latm").isEmpty());
        // drawn at 720p with the watermark
        assertEquals(1280, page.timeline.width);
        assertEquals(1, page.timeline.getClipCount(4));

        // The movie is registered in the media store under its file name, so a query on
        // DISPLAY_NAME finds exactly one row.
        Cursor row = page.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DISPLAY_NAME + " = ?", new String[]{movie.getName()}, null);
        assertEquals(1, row.getCount());
        row.close();

        Notification told = notifications(page).get(0);
        // After completion the notification is no longer ongoing, so the user can dismiss it.
        assertEquals(0, told.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(page.getString(R.string.produce_notification_complete_title), told.extras.getString(Notification.EXTRA_TITLE));

        // Share closes the completion dialog, clears the notification and starts a chooser that
        // wraps an ACTION_SEND intent.
        press(done, R.id.produce_complete_share_button);
        assertFalse(done.isShowing());
        assertTrue(notifications(page).isEmpty());
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The same settings again show the same file.
        Dialog again = export(page);
        // A new completion dialog is shown each time, but with unchanged settings no second file
        // is written.
        assertNotSame(done, again);
        assertEquals(1, movies().length);
        press(again, R.id.produce_complete_play_button);
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Play starts an ACTION_VIEW intent typed video/mp4.
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void shortSpaceOrAClipThatFailsEndsInAnAlert() throws Exception {
        ProjectEditor editor = project();
        // a video that no decoder reads
        ((VideoClip) editor.getClipAt(0, 1).clip).filePath = folder.newFile("broken.mp4").getPath();
        ProduceActivity page = open(save(editor));
        // 100 available blocks is too little, so the storage alert appears before the export
        // starts and no progress dialog is shown.
        ShadowStatFs.registerStats("/", 1000, 100, 100);
        press(page, R.id.btn_export_to_gallery);
        assertEquals(page.getString(R.string.storage_remind_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(page.progressDialog.isShowing());

        // With space back, the next press gets past the check and fails on the broken clip
        // instead.
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        press(page, R.id.btn_export_to_gallery);
        // The failure is shown by an error-titled notification, and the test waits for it.
        await(() -> !notifications(page).isEmpty() && notifications(page).get(0).extras.getString(Notification.EXTRA_TITLE)
                .equals(page.getString(R.string.produce_notification_error_title)));
        assertFalse(page.progressDialog.isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith(page.getString(R.string.cannot_produce_movie)));
        // A failure stores its time under KEY_LAST_PRODUCE_FAIL_DATE, which the rate prompt later
        // reads, and leaves no partial movie behind.
        assertTrue(new AppPreferences().getLong("KEY_LAST_PRODUCE_FAIL_DATE") > 0L);
        assertEquals(0, movies().length);
    }

    @Test
    public void progressShowsInTheNotificationUntilCancelledAndTheNextExportRuns() throws Exception {
        final ProduceActivity page = open(saved());
        press(page, R.id.btn_export_to_gallery);
        assertTrue(page.progressDialog.isShowing());
        // The test waits until the notification has sub-text, which ends in "%" while the export
        // runs.
        await(() -> notifications(page).get(0).extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null);
        Notification progress = notifications(page).get(0);
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().endsWith("%"));
        // While the export runs, the notification is ongoing.
        assertEquals(Notification.FLAG_ONGOING_EVENT, progress.flags & Notification.FLAG_ONGOING_EVENT);

        press(page.progressDialog, R.id.produce_cancel_button);
        assertFalse(page.progressDialog.isShowing());
        // Waiting on finished ensures the producer has stopped before the test checks that the
        // notification is gone and no file was written.
        await(() -> page.mProducer.finished);
        assertTrue(notifications(page).isEmpty());
        assertEquals(0, movies().length);

        // the page's producer serves the next export
        export(page);
        assertEquals(1, movies().length);
    }

    @Test
    public void pageRecreatedDuringAnExportTellsItWasCut() throws Exception {
        ProduceActivity page = open(saved());
        press(page, R.id.btn_export_to_gallery);
        // Recreating the page mid-export ends the export. The new page says so and sets its
        // result's boolean extra to false.
        page = controller.recreate().get();
        assertEquals(page.getString(R.string.notice_production_terminated),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("com.pribelio.videoslideshow.musicvideomaker.rd", true));
    }

    @Test
    public void exportAbove720pWithoutTheUpgradeStopsAtThePurchaseDialog() throws Exception {
        // This flag is set before the page opens, as in each test that picks 1080p.
        new SeenFlagStore().putBoolean("support1080To1080encode", true);
        ProduceActivity page = open(saved());
        press(page, R.id.produce_profile_1080p);
        press(page, R.id.btn_export_to_gallery);
        InAppPurchaseDialog purchase = (InAppPurchaseDialog) page.getFragmentManager().findFragmentByTag("InAppPurchaseDialog");
        assertTrue(purchase.getDialog().isShowing());

        // Neither purchase nor restore completes here: the dialog stays up, the upgrade flag stays
        // unset, and no export starts.
        press(purchase.getDialog(), R.id.purchaseBtn);
        press(purchase.getDialog(), R.id.restoreTextView);
        assertTrue(purchase.getDialog().isShowing());
        assertFalse(BillingManager.isUpgradeFlagSet());
        assertFalse(page.progressDialog.isShowing());
        assertEquals(0, movies().length);
    }

    @Test
    public void refusedPurchaseOffersTheAdWhichDoesNotLoad() throws Exception {
        new SeenFlagStore().putBoolean("support1080To1080encode", true);
        ProduceActivity page = open(saved());
        press(page, R.id.produce_profile_1080p);
        press(page, R.id.btn_export_to_gallery);
        InAppPurchaseDialog purchase = (InAppPurchaseDialog) page.getFragmentManager().findFragmentByTag("InAppPurchaseDialog");
        // Refusing the purchase replaces it with the rewarded-ad offer, found by
        // RewardedAdDialog.TAG.
        press(purchase.getDialog(), R.id.refuseTextView);
        RewardedAdDialog offer = (RewardedAdDialog) page.getFragmentManager().findFragmentByTag(RewardedAdDialog.TAG);
        assertTrue(offer.getDialog().isShowing());

        // The ad does not load, so pressing watch shows the more_error alert and clears
        // rewardPending, and no export begins.
        press(offer.getDialog(), R.id.watchBtn);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(page.getString(R.string.more_error), ((TextView) alert.findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(page.rewardPending);
        assertFalse(page.progressDialog.isShowing());
    }

    @Test
    public void withTheUpgradeExportAbove720pHasNoDialogAndNoWatermark() throws Exception {
        // only test code sets the upgrade
        PrefsHelper.saveBoolean("KEY_UPGRADE_FLAG", true, RuntimeEnvironment.getApplication());
        // With the upgrade flag stored, 1080p goes straight to export with no purchase dialog.
        new SeenFlagStore().putBoolean("support1080To1080encode", true);
        ProduceActivity page = open(saved());
        press(page, R.id.produce_profile_1080p);
        export(page);
        assertNull(page.getFragmentManager().findFragmentByTag("InAppPurchaseDialog"));
        // 1920 wide, and track 4, the watermark track at 720p, is absent.
        assertEquals(1920, page.timeline.width);
        assertNull(page.timeline.data.getTrack(4));
        assertEquals(1, movies().length);
    }

    @Test
    public void zeroLengthProjectIsRefused() throws Exception {
        // a clip of no length that the loader keeps: one not marked valid
        ProjectEditor editor = new ProjectEditor();
        // An entry marked not valid gives a project with no length.
        TimelineEntry entry = new TimelineEntry();
        entry.clip = new VideoClip(folder.newFile("a.png").getPath());
        entry.valid = false;
        editor.insertClip(0, -1, entry);
        ProduceActivity page = open(save(editor));
        press(page, R.id.btn_export_to_gallery);
        assertEquals(page.getString(R.string.cannot_produce_movie_length_0), ShadowToast.getTextOfLatestToast());
        // The refusal is a toast, and progressDialog stays null because no export was ever
        // started.
        assertNull(page.progressDialog);
    }

    @Test
    public void settingsChosenInTheFragmentMakeTheNextExport() throws Exception {
        ProduceActivity page = open(saved());
        // The settings open as a fragment tagged "ProduceSettingsDialogFragment".
        press(page, R.id.btn_produce_settings);
        ProduceSettingsFragment settings = (ProduceSettingsFragment) page.getFragmentManager().findFragmentByTag("ProduceSettingsDialogFragment");
        View view = settings.getView();
        // no SD card, no 60 fps encoder here
        assertEquals(View.GONE, view.findViewById(R.id.produce_settings_external_storage).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.produce_settings_frameRate_60).getVisibility());
        // Each choice is stored as soon as it is clicked: the frame rate reads 24 before the
        // fragment closes.
        view.findViewById(R.id.produce_settings_frameRate_24).performClick();
        view.findViewById(R.id.produce_settings_bitrate_high).performClick();
        assertEquals(24, new AppPreferences().getInt("KEY_PRODUCE_FRAME_RATE", 0));
        settings.dismiss();

        export(page);
        List<Long> frames = SampleMuxer.samples.get("video/avc");
        assertEquals(24 * 3, frames.size());
        // The second frame's time is 1,000,000 / 24 = 41,666 µs, showing the muxer gets per-frame
        // times at the chosen rate.
        assertEquals(1000000L / 24, (long) frames.get(1));
    }

    @Test
    public void ratePromptComesAfterThreeExportsUnlessAFailureOrARecentPrompt() throws Exception {
        // These are the stored values the prompt reads: success count, last fail date, last rate
        // date and the PRODUCE_SHOW_RATE_US flag.
        AppPreferences preferences = new AppPreferences();
        ProduceActivity page = open(saved());
        Dialog done = export(page);
        // the first export
        press(done, R.id.produce_complete_ok_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A count of 3 with a failure 13 days back still gives no prompt.
        preferences.putInt("KEY_PRODUCED_SUCCESS_COUNT", 3);
        preferences.putLong("KEY_LAST_PRODUCE_FAIL_DATE", System.currentTimeMillis() - 13 * DAY);
        press(export(page), R.id.produce_complete_ok_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // At 15 days the failure no longer blocks, but the PRODUCE_SHOW_RATE_US flag set false
        // still does.
        preferences.putLong("KEY_LAST_PRODUCE_FAIL_DATE", System.currentTimeMillis() - 15 * DAY);
        new SeenFlagStore().putBoolean(PromptFlag.PRODUCE_SHOW_RATE_US.key, false);
        press(export(page), R.id.produce_complete_ok_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the flag true and the other conditions met, the prompt appears, and its positive
        // button opens the app's store page by package name.
        new SeenFlagStore().putBoolean(PromptFlag.PRODUCE_SHOW_RATE_US.key, true);
        press(export(page), R.id.produce_complete_ok_button);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        press(rate, R.id.dialog_positive);
        assertEquals("market://details?id=" + page.getPackageName(), shadowOf(page).getNextStartedActivity().getDataString());

        // shown less than 90 days ago
        press(export(page), R.id.produce_complete_ok_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // more than 90 days ago, and no store to answer
        preferences.putLong("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis() - 91 * DAY);
        // With checkActivities(true), Robolectric throws when no activity resolves an intent, so
        // the store link fails and the page shows the no_google_play toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        press(export(page), R.id.produce_complete_ok_button);
        press(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
        assertEquals(page.getString(R.string.no_google_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeMenuItemOpensTheLauncher() throws Exception {
        ProduceActivity page = open(saved());
        // A menu click passes through the same debounce, so its time is reset first.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "lastClickTime", 0L);
        shadowOf(page).clickMenuItem(R.id.produceMenuHome);
        assertEquals(LauncherActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
