/*
 * Robolectric tests drive the home page's LauncherActivity through its buttons, banner pager,
 * camera captures and back handling, and check the intent each action starts or the dialog, toast
 * or view state it leaves behind. Before each test, setUp points the API client's server-URL
 * preference at a local AppServer that serves stubs/appserver/data, and resets the client's seen
 * mark for the notice view to 0, so the notice badge depends on what that server returns. Each
 * test then builds a fresh activity. Background work runs on real threads, so tests poll with
 * await, which idles the main looper between checks. The click helper idles the looper once and
 * hands back the next started intent.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaStoreProvider;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaPickerActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.project.ProjectsActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.setting.SettingActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.tutorial.TutorialActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.videolister.VideoListerActivity;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.util.MediaInfoUtilsTest;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;
import com.pribelio.videoslideshow.musicvideomaker.util.PrefsHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.LeaveAppDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Static, so every test in this class, and any other caller of the public pointAtServer,
     * reuses one server once it is started.
     */
    private static AppServer server;

    /**
     * The stand-in app server, started once, with the server setting pointed at it.
     */
    public static AppServer pointAtServer() throws Exception {
        // The server starts only on the first call; later calls just write the same server's URL
        // into the preference again.
        if (server == null) {
            server = AppServer.start(new File("stubs/appserver/data"), 0);
        }
        // The preference is written on every call because each Robolectric test gets a fresh
        // application with empty preferences. commit writes synchronously, so the URL is in place
        // before the activity under test is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("ACD_ANDROID_SETTING", Context.MODE_PRIVATE)
                .edit().putString(ApiClient.KEY_SERVER_URL, server.getUrl()).commit();
        return server;
    }

    /**
     * Runs the main looper until the condition holds (background threads are real).
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The loop makes up to 1000 tries with a 10 ms sleep between them, so it gives up after
        // about 10 s plus the time spent idling and evaluating.
        for (int i = 0; i < 1000; i++) {
            // Idling first runs any callbacks that background threads posted to the main thread,
            // since those update the views the condition reads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Before
    public void setUp() throws Exception {
        // This runs before any activity is built, so the page's first requests go to the local
        // server.
        pointAtServer();
        // The session's notices seen, which the notice page sets, live on in the client.
        ApiClient.getInstance().badgeTracker.seenMaxTids.put(NewBadgeTracker.NoticeViewKind.NoticeView, 0L);
    }

    /**
     * Clicks the view, drains the main looper so posted handlers run, then pops one intent from
     * the shadow's started-activity queue, or null if nothing was started; each call consumes what
     * it returns.
     */
    private static Intent click(Activity page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void homeButtonsOpenTheirPagesThroughTheStoragePermission() throws Exception {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // the vendor SDK's request, interrupted: no results
        home.onRequestPermissionsResult(3001, new String[0], new int[0]);
        // With no storage permission yet, the edit button is expected to request one that includes
        // WRITE_EXTERNAL_STORAGE; the picker is looked for only after the result arrives.
        click(home, R.id.launcherEditButton);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The permission is granted in the shadow application, and the grant results are an array
        // of zeros, which is PERMISSION_GRANTED. Both a later permission check and the result
        // callback therefore see it as given.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The defaults 0 and false make a missing extra fail these checks instead of passing by
        // chance.
        assertEquals(1, picker.getIntExtra("mediapicker.Tab_Types", 0));
        assertTrue(picker.getBooleanExtra("mediapicker.Show_Storyboard", false));

        // Each later button's intent is read straight from click, since these pages start without
        // any intermediate request.
        Intent next = click(home, R.id.launcherProjectListButton);
        assertEquals(ProjectsActivity.class.getName(), next.getComponent().getClassName());
        next = click(home, R.id.launcherVideosButton);
        assertEquals(VideoListerActivity.class.getName(), next.getComponent().getClassName());
        next = click(home, R.id.launcherHelpButton);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void settingsLeadsToTheNewNoticesFirst() throws Exception {
        final LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The server's notices are newer than those seen.
        await(() -> home.findViewById(R.id.launcherNoticeNewIcon).getVisibility() == View.VISIBLE);
        // While the badge shows, settings leads to NoticeActivity first, and BACK_TO_SETTING is
        // set so the notice page goes on to settings.
        Intent next = click(home, R.id.launcherSettingButton);
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("BACK_TO_SETTING", false));
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, next).setup().get();
        // The notice page is marked as not the task root, as it is when started from the home
        // page; its back press is then expected to start SettingActivity.
        shadowOf(notices).setIsTaskRoot(false);
        notices.onBackPressed();
        next = shadowOf(notices).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SettingActivity.class, next).setup();

        // Seen: the badge goes, and settings opens directly.
        await(() -> home.findViewById(R.id.launcherNoticeNewIcon).getVisibility() == View.GONE);
        // With the badge gone, the same button now starts SettingActivity on the first intent.
        assertEquals(SettingActivity.class.getName(), click(home, R.id.launcherSettingButton).getComponent().getClassName());
    }

    @Test
    public void bannerAdvancesByItselfAndItsActionOpensTheVideo() throws Exception {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.launcherTopViewPager);
        // The pager starts on item 1, not 0.
        assertEquals(1, pager.getCurrentItem());
        // After 18 s of looper time, the pager is expected one step further, on item 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertEquals(2, pager.getCurrentItem());
        // The background has slid to the second banner's picture.
        ViewGroup images = (ViewGroup) ((ViewGroup) home.findViewById(R.id.launcherBgView)).getChildAt(0);
        // A single child shows that the background's slide has finished and left only one image.
        assertEquals(1, images.getChildCount());
        Bitmap shown = ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap();
        Bitmap second = BitmapFactory.decodeResource(home.getResources(), R.drawable.launcher_bg_05);
        // Comparing the top-left pixel of the decoded launcher_bg_05 resource with the shown
        // bitmap checks which picture the background holds.
        assertEquals(second.getPixel(0, 0), shown.getPixel(0, 0));

        String title = home.getString(R.string.launcher_item_5_title);
        // Only pager children that are laid out are searched, so the banner titled with item 5's
        // string must be among the attached pages; its action button is the one clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.contentEquals(((TextView) page.findViewById(R.id.launcher_banner_item_title)).getText())) {
                page.findViewById(R.id.launcher_banner_item_action).performClick();
            }
        }
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // A fresh adapter is built only to read bannerItems; the link of its second entry must be
        // the data of the ACTION_VIEW intent.
        assertEquals(new LauncherPagerAdapter(home).bannerItems.get(1).link, video.getData());
    }

    /**
     * Camera, then photo or video: what the home page asks the camera app for.
     */
    private static ShadowActivity.IntentForResult capture(LauncherActivity home, int choice) {
        // Opens the camera choice dialog, then taps the photo or video option on the latest
        // dialog.
        home.findViewById(R.id.launcherCameraButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Robolectric also records a started-for-result intent in the plain started queue, so that
        // entry is dropped here; later checks of that queue see only what comes after.
        shadowOf(home).getNextStartedActivity();
        return started;
    }

    /**
     * A video the camera app records where it likes and hands back by its MediaStore Uri; the
     * alert the home page shows for it.
     */
    private static String recordVideo(final LauncherActivity home, String name, int width, int height, String mime) throws Exception {
        ShadowActivity.IntentForResult video = capture(home, R.id.launcherVideo);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        // The width and height are registered separately with the metadata retriever shadow, under
        // the same DataSource path as the clip file, so the page reads them back for this clip.
        File clip = MediaInfoUtilsTest.registerVideo(new File(home.getCacheDir(), name), mime, 5_000_000L, 0);
        DataSource source = DataSource.toDataSource(clip.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, clip.getPath());
        // The row goes into whatever provider the calling test registered for the media store, and
        // its Uri comes back as the capture result's data.
        Uri recorded = home.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(home).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(recorded));
        // The alert appears only after background work, so the wait polls until the latest dialog
        // has a message view.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        // No activity may start: an unsuitable video leaves the user on the home page with the
        // alert.
        assertNull(shadowOf(home).getNextStartedActivity());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void capturesOpenThePickerOrTheirAlert() throws Exception {
        // Registers MediaStoreProvider under the media store authority, so resolver inserts and
        // queries in this test are served by it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // A photo, which the camera app writes where it is asked to.
        ShadowActivity.IntentForResult photo = capture(home, R.id.launcherPhoto);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // The photo request names its output file through EXTRA_OUTPUT. The test writes a 64x48
        // JPEG there, doing the camera app's part.
        File jpeg = new File(((Uri) photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the page can only use the file it asked for.
        shadowOf(home).receiveResult(photo.intent, Activity.RESULT_OK, null);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        MediaItem item = picker.getParcelableExtra("mediapicker.Navigate_to_media_item");
        // The picker is told which item to navigate to; its title is the file path and its width
        // is the 64 pixels written.
        assertEquals(jpeg.getPath(), item.title);
        assertEquals(64, item.width);

        // Videos larger than the device's encoder tier, or of a format it cannot decode.
        assertEquals(home.getString(R.string.launcher_record_with_low_resolution),
                recordVideo(home, "full-hd.mp4", 1920, 1080, "video/avc"));
        // A 1280x720 clip with the vp9 mime gets the different-format message instead of the
        // low-resolution one.
        assertEquals(home.getString(R.string.launcher_record_with_diff_format),
                recordVideo(home, "vp9.mp4", 1280, 720, "video/x-vnd.on2.vp9"));
    }

    @Test
    public void backAsksBeforeLeavingUnlessUpgraded() throws Exception {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Back shows LeaveAppDialog instead of finishing. Idling lets the fragment transaction
        // commit, so the dialog can be found by its tag.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        LeaveAppDialog leave = (LeaveAppDialog) home.getFragmentManager().findFragmentByTag("leaveAppDialogTag");
        assertEquals(View.GONE, leave.getView().findViewById(R.id.btn_back_again_to_exit).getVisibility());
        // The ad networks have no ad.
        assertEquals(View.GONE, leave.getView().findViewById(R.id.native_ad_container).getVisibility());
        // The dialog alone does not finish the page; only its exit button does.
        assertFalse(home.isFinishing());
        leave.getView().findViewById(R.id.btn_exit).performClick();
        assertTrue(home.isFinishing());

        // Upgraded (set by the test): no ad slot, and a second back within 2 s leaves.
        PrefsHelper.saveBoolean("KEY_UPGRADE_FLAG", true, App.getContext());
        // A new activity is built so that it reads the upgrade flag when it is created.
        home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The ad slot is INVISIBLE rather than GONE, so it still takes its space in the layout.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.launcherAdContainer).getVisibility());
        home.onBackPressed();
        // The first back only shows the toast. The second back comes with no looper time in
        // between, so it falls inside the window and finishes the page.
        assertEquals(home.getString(R.string.tap_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
