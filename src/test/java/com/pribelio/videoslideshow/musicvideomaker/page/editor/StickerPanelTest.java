/*
 * Drives the editor's sticker panel under Robolectric the way a user would. Each test opens a
 * saved 3 s project in EditorActivity, gives its preview a 320 x 180 surface and opens the panel
 * from the main panel's sticker button. Taps on the sticker list, drags on the window and on the
 * trim handle, and menu clicks then change the project the activity holds. The first two tests
 * apply, leave the editor and reopen the project with ProjectManager to check what was saved.
 * Every touch helper idles the main looper after each event, so posted layout and panel work
 * finishes before the next step.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import static com.torletro.cesar.player.MoviePlayerTest.S;
import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import appserver.AppServer;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.SampleStorage;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.MainPanelFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.StickerEditorPanel;
import com.pribelio.videoslideshow.musicvideomaker.page.sticker.StickerDownloadActivity;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ParticleClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transform;
import com.pribelio.videoslideshow.musicvideomaker.widget.MovieView;
import com.pribelio.videoslideshow.musicvideomaker.widget.ResizerView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TimelineHorizontalScrollView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.player.MoviePlayerTest;
import com.torletro.cesar.playback.PlaybackController;
import com.torletro.cesar.renderengine.MediaRenderer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StickerPanelTest {
    /** The sticker list: 0 is "more stickers", then the samples in their order. */
    private static final int CAMERA_FOCUS = 2;
    private static final int TROPICAL_ISLAND = 5;

    /**
     * Gives each test a fresh root for the media files that MoviePlayerTest.project builds.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so the store test can pause, stop, restart and resume the editor around the store
     * activity.
     */
    private ActivityController<EditorActivity> editor;
    private EditorActivity activity;
    /**
     * The project record created for each test; saved() reopens it to read what the editor wrote.
     */
    private ProjectInfo info;

    /**
     * The editor on a saved 3 s project (MoviePlayerTest's), its preview given a surface, and the
     * sticker panel opened from the main panel with its samples listed.
     */
    private RecyclerView openStickerPanel() throws Exception {
        ProjectManagerTest.mountStorage();
        info = ProjectManagerTest.create();
        ProjectEditor project = MoviePlayerTest.project(folder.getRoot(), MoviePlayerTest.MUSIC);
        // a saved title is read back with its font
        ((TextClip) project.getClipAt(1, 0).clip).setFontPath("__DEFAULT__");
        // Saved before the activity starts, because the editor loads the project from the
        // ProjectInfo passed as the intent extra.
        ProjectManagerTest.save(info, project);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("intent.project_info", info);
        // setup() runs create, start and resume, but the panels are attached later, so the awaits
        // below poll until the fragments have views.
        editor = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        activity = editor.get();
        await(() -> activity.mainPanel != null && activity.mainPanel.getView() != null);
        // The preview renders only once its TextureView reports a surface. The listener is called
        // by hand with 320 x 180, the size the first test's drag numbers are worked against.
        View movie = activity.findViewById(R.id.editorMovieView);
        ((MovieView) movie).getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        activity.findViewById(R.id.mainPanelStickerButton).performClick();
        await(() -> activity.currentPanel instanceof StickerEditorPanel && activity.currentPanel.getView() != null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.stickerLibraryRecyclerView);
        // Six items means "more stickers" at 0 plus five samples, so waiting for this count
        // ensures the samples are loaded before any tap.
        await(() -> list.getAdapter().getItemCount() == 6);
        return list;
    }

    /** Taps the list's item at an adapter position, scrolled into view. */
    private static void tap(RecyclerView list, int position) {
        // Scrolling and idling first lays the holder out. Without it,
        // findViewHolderForAdapterPosition gives null for an item off screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event has down time 0 and the current uptime, and it is recycled right after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // With a single move step, the gesture jumps straight to its end point.
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Opens the saved project as it is now, without checking its media. */
    private ProjectEditor saved() throws InterruptedException {
        ProjectManagerTest.Await<ProjectEditor> open = new ProjectManagerTest.Await<>();
        // open.get() waits for this callback, hence the InterruptedException, and its result is
        // the reopened ProjectEditor.
        ProjectManager.openProject(info, false, open);
        return open.get().result;
    }

    @Test
    public void sampleAddedMovedTurnedTrimmedAndAppliedIsSavedAndPreviewed() throws Exception {
        RecyclerView list = openStickerPanel();
        tap(list, CAMERA_FOCUS);
        // Track 3 is the sticker track. A sample tapped with the playhead at 0 spans the whole 3 s
        // movie.
        TimelineEntry entry = activity.project.getClipAt(3, 0);
        assertEquals(0L, entry.beginUs);
        assertEquals(3 * S, entry.endUs);

        // its box over the preview: the picture dragged by (32, 18) px of 320 x 180, then the
        // corner dragged out by 6% and turned by 43 degrees, which snaps to 45
        ResizerView resizer = activity.getResizerView();
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        resizer.getLocationInWindow(at);
        // The window location plus resizer.position is the picture's centre, so the first drag
        // starts there and x, y is where the centre lands.
        float x = at[0] + resizer.position.x + 32;
        float y = at[1] + resizer.position.y + 18;
        drag(root, x - 32, y - 18, x, y);
        // The picture is 0.3 of 320 = 96 px wide, so its corner sits 48, 48 from the centre. The
        // corner is taken to a point 1.06 times as far at 45 + 43 = 88 degrees, which grows the
        // box by 6% and turns it by 43 degrees.
        double radius = Math.hypot(48, 48) * 1.06;
        double angle = Math.toRadians(45 + 43);
        drag(root, x + 48, y + 48, x + (float) (radius * Math.cos(angle)), y + (float) (radius * Math.sin(angle)));

        // the right edge trimmed to 2 s on the sticker track
        TrimView trim = (TrimView) activity.findViewById(R.id.btn_trim_indicator);
        double scale = ((TimelineHorizontalScrollView) activity.findViewById(R.id.contentTrackScrollView)).getScaler().scale;
        // Dividing a time by scale gives its pixel offset on the track. The drag starts 8 px
        // inside the 3 s edge and ends at 2 s.
        drag(trim, (float) (3 * S / scale) - 8, 10, (float) (2 * S / scale), 10);

        shadowOf(activity).clickMenuItem(R.id.editorMenuApply);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentPanel instanceof MainPanelFragment);
        // Leaving the editor saves the project, which saved() then reads back.
        activity.onBackPressed();
        TimelineEntry kept = saved().getClipAt(3, 0);
        assertEquals(0L, kept.beginUs);
        assertEquals(2 * S, kept.endUs);
        MediaClip sticker = (MediaClip) kept.clip;
        assertEquals(new File(SampleStorage.getStickerDirectory(false), "camera_focus/camera_focus.png").getPath(), sticker.getPath());
        Transform pip = sticker.getFirstPip();
        assertEquals(45, pip.rotation.intValue());
        assertEquals(0.3f * 1.06f, pip.width, 0.002f);
        // Worked example: 96 × 1.06 = 101.76 px, half of it 50.88. The left edge is then 160 + 32
        // − 50.88 = 141.12 px, or 0.441 of 320, and the top is 90 + 18 − 50.88 = 57.12 px, or
        // 0.317 of 180.
        assertEquals((160 + 32 - 96 * 1.06f / 2) / 320, pip.x, 0.002f);
        assertEquals((90 + 18 - 96 * 1.06f / 2) / 180, pip.y, 0.002f);

        // the preview draws it: its picture is a texture of its size in the frame at 0
        PlaybackController playback = ReflectionHelpers.getField(activity.controller.player, "controller");
        final MediaRenderer media = playback.renderEngine.media;
        // Polls until the composition holds a cut for the sticker and its texture is 64 px wide.
        await(() -> stickerCut(media) != null && media.obtainTexture(stickerCut(media)).getVideoWidth() == 64);
    }

    private static Cut stickerCut(MediaRenderer media) {
        // The cuts are copied first, so the loop walks a snapshot rather than the live list.
        for (Cut cut : new ArrayList<>(media.composition.cuts)) {
            if (cut.getMediaItem().getPath().endsWith("camera_focus.png")) {
                return cut;
            }
        }
        // Stays null until the composition has the sticker, which is why callers await it.
        return null;
    }

    @Test
    public void previewNoRoomAtThePlayheadAndDeleteByTheCornerButton() throws Exception {
        RecyclerView list = openStickerPanel();
        // a long press plays the movie with the sticker, leaving the project as it is
        list.findViewHolderForAdapterPosition(CAMERA_FOCUS).itemView.performLongClick();
        PlaybackController playback = ReflectionHelpers.getField(activity.controller.player, "controller");
        final MediaRenderer media = playback.renderEngine.media;
        await(() -> stickerCut(media) != null);
        assertEquals(0, activity.project.getClipCount(3));
        // the switcher's first tap pauses the preview
        await(() -> !activity.controller.playbackListener.isFirstShown());
        activity.findViewById(R.id.stickerPlayPauseSwitcher).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.controller.playbackListener.isFirstShown());

        tap(list, CAMERA_FOCUS);
        // The first sample now covers 0-3 s, so a second one at the playhead has no room. The
        // toast shows and the count stays 1.
        tap(list, TROPICAL_ISLAND);
        assertEquals(activity.getString(R.string.panel_st_cannot_add_at_position), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.project.getClipCount(3));

        // The resizer's top-left corner button removes the selected sticker from track 3.
        activity.getResizerView().findViewById(R.id.rz_control_corner_left_top).performClick();
        assertEquals(0, activity.project.getClipCount(3));
        tap(list, TROPICAL_ISLAND);
        shadowOf(activity).clickMenuItem(R.id.editorMenuApply);
        activity.onBackPressed();
        // This sample is saved as a ParticleClip, whereas the camera focus sample was a MediaClip.
        ParticleClip particle = (ParticleClip) saved().getClipAt(3, 0).clip;
        assertEquals(new File(SampleStorage.getStickerDirectory(false), "tropical_island/tropical_island.png").getPath(), particle.getPath());
    }

    /** "More stickers" opens the store (the stand-in server's); its download is listed. */
    @Test
    public void storeDownloadComesBackListedAndSelected() throws Exception {
        // Port 0 lets the server take any free port. Its URL is written to the settings before the
        // editor opens, so the app's API calls reach it.
        AppServer server = AppServer.start(new File("stubs/appserver/data"), 0);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("ACD_ANDROID_SETTING", 0).edit()
                    .putString(ApiClient.KEY_SERVER_URL, server.getUrl()).commit();
            RecyclerView list = openStickerPanel();
            tap(list, 0);
            // Item 0 starts the store for a result, and the request code is checked here.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(40001, request.requestCode);
            // The editor is paused and stopped as it would be under the store, then restarted and
            // resumed after the result, so the panel goes through the usual lifecycle.
            editor.pause().stop();
            // The store is built from the very intent the editor started.
            StickerDownloadActivity store = Robolectric.buildActivity(StickerDownloadActivity.class, request.intent).setup().get();
            final RecyclerView grid = (RecyclerView) store.findViewById(R.id.downloadStickerRecyclerView);
            await(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
            // the newest first: tapped once it is selected, twice it downloads
            assertEquals("Balloons", ((TextView) grid.getChildAt(0).findViewById(R.id.cloudStickerItemTitle)).getText().toString());
            tap(grid, 0);
            tap(grid, 0);
            // The download writes info.json under both sticker directories, so waiting for both
            // files means the download has finished.
            await(() -> new File(SampleStorage.getStickerDirectory(false), "pip-balloons/info.json").exists()
                    && new File(SampleStorage.getStickerDirectory(true), "pip_9_16-balloons/info.json").exists());
            store.onBackPressed();
            // The store's result code and intent are handed to the editor as if they came back
            // from startActivityForResult.
            shadowOf(activity).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
            editor.restart().resume();

            final RecyclerView panelList = (RecyclerView) activity.findViewById(R.id.stickerLibraryRecyclerView);
            // Seven items: the download joins the list after the five samples, at position 6.
            await(() -> panelList.getAdapter().getItemCount() == 7);
            panelList.scrollToPosition(6);
            shadowOf(Looper.getMainLooper()).idle();
            View downloaded = panelList.findViewHolderForAdapterPosition(6).itemView;
            // The blue background shows the downloaded sticker is selected on return.
            assertEquals(activity.getResources().getColor(R.color.app_main_blue), ((ColorDrawable) downloaded.getBackground()).getColor());
            tap(panelList, 6);
            MediaClip sticker = (MediaClip) activity.project.getClipAt(3, 0).clip;
            assertEquals(new File(SampleStorage.getStickerDirectory(false), "pip-balloons/sticker.png").getPath(), sticker.getPath());
            assertEquals(320, sticker.getWidth());
        } finally {
            // Stopped in finally, so a failed assertion still frees the server.
            server.stop();
        }
    }
}
