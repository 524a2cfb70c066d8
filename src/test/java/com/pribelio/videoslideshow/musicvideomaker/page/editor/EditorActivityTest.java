/*
 * Tests the video editor page against one project. setUp builds the project and may change its
 * clips, and open() saves it, opens it in EditorActivity and waits for the first preview frame.
 * Each test then works the panels, the seek bar, touches on the preview, dialogs and menu items.
 * It checks either the live editor.project or the project read back from storage after leave(),
 * which finishes the page. The main looper is idled by hand after actions whose effects are posted
 * to it, and tearDown shuts down whatever page the test left built.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import static android.os.Looper.getMainLooper;
import static com.torletro.cesar.player.MoviePlayerTest.S;
import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.MainPanelFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaPickerActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.produce.ProduceActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.SampleListAdapter;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipTiming;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MusicClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.widget.RegionFocusImageView;
import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.player.MoviePlayer;
import com.torletro.cesar.player.MoviePlayerTest;
import com.torletro.service.VideoConverterServiceTest;
import com.torletro.transcode.ConvertWorkerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards; the project from setUp
     * and the clip file of the reverse tests are made in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The project's entry: open() saves the project under it, saved() reopens it from it, and the
     * picker tests save the changed project under it again.
     */
    private ProjectInfo info;
    /** The project open() saves and opens. */
    private ProjectEditor project;
    /**
     * Kept so that tearDown can pause, stop and destroy the page; it stays null until open() runs.
     */
    private ActivityController<EditorActivity> page;
    private EditorActivity editor;

    @Before
    public void setUp() throws Exception {
        ProjectManagerTest.mountStorage();
        // the clock starts again with each test: a tap of the last one is no double tap now
        ReflectionHelpers.setStaticField(DeviceUtils.class, "lastClickTime", 0L);
        // Only the entry is created here; the project is written under it in open(), so setUp and
        // the tests can still change clips first.
        info = ProjectManagerTest.create();
        // The tests read the timeline as getClipAt(track, index): track 0 holds the photo, then
        // the video; track 1 holds the title; track 2 holds the music; and track 3 is used for the
        // added credits.
        project = MoviePlayerTest.project(folder.getRoot(), MoviePlayerTest.MUSIC);
        // the title panel gives a title its font, the media picker a video its length
        ((TextClip) project.getClipAt(1, 0).clip).fontPath = "__DEFAULT__";
        ((VideoClip) project.getClipAt(0, 1).clip).originalDurationUs = 3 * S / 2;
    }

    @After
    public void tearDown() {
        // Guards against a test that fails before open().
        // pickerThatTurnsTheProjectUprightGivesAnUprightPreview destroys its first page itself and
        // replaces page, so only the second page is closed here.
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    /** Opens the saved project in the editor and gives its preview a surface. */
    private EditorActivity open() throws Exception {
        // A failed save stops the test here, instead of leaving an editor that never gets a
        // project to load.
        assertEquals(null, ProjectManagerTest.save(info, project).error);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        // The page finds the project to open in this extra; the produce page is checked for the
        // same key later.
        intent.putExtra("intent.project_info", info);
        page = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        editor = page.get();
        // editor.project may still be null when setup() returns, and the preview cannot be given
        // its surface until the project is set.
        await(() -> editor.project != null);
        TextureView view = editor.controller.movieView.getTextureView();
        // The preview's surface is handed over through its listener, at 320 x 180, and the wait
        // for the first frame below depends on it.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        // the first frame shown (the controller has asked for the one at 0 by then); the player's
        // events reach its listeners on the main looper, which has not run since it was made
        final AtomicInteger ready = new AtomicInteger();
        // Only onReady matters here. The counter is an AtomicInteger because the listener writes
        // it and the await lambda reads it.
        editor.controller.player.addListener(new MoviePlayer.PlayerListener() {
            @Override public void onReady() { ready.incrementAndGet(); }
            @Override public void onProgress() { }
            @Override public void onBuffering() { }
            @Override public void onCompletion() { }
            @Override public void onStopped() { }
        });
        // Returning only once a frame is ready means each test starts with the player paused at
        // position 0 and the switcher showing play.
        await(() -> ready.get() > 0);
        return editor;
    }

    /** The project as saved. */
    private ProjectEditor saved() throws Exception {
        // The project is read back through ProjectManager rather than from editor.project, so the
        // asserts see only what was written to storage.
        ProjectManagerTest.Await<ProjectEditor> open = new ProjectManagerTest.Await<>();
        ProjectManager.openProject(info, false, open);
        return open.get().result;
    }

    /** Back in the main panel saves the project and leaves. */
    private ProjectEditor leave() throws Exception {
        editor.onBackPressed();
        // This fails if a subpanel or the transition list is still open, because back then closes
        // that instead of leaving (see backInAChangedPanelAsksAndDiscardsTheChange).
        assertTrue(editor.isFinishing());
        return saved();
    }

    /** The photo lasts 4.5 s, long enough for a 4 s transition on its side. */
    private void lengthenPhoto() {
        TimelineEntry photo = project.getClipAt(0, 0);
        ((VideoClip) photo.clip).outTimeUs = photo.endUs = 9 * S / 2;
        // The video is moved to follow the photo and keeps its span of 3 * S / 2, from 9 * S / 2
        // to 6 * S, the source length set in setUp.
        TimelineEntry video = project.getClipAt(0, 1);
        video.beginUs = 9 * S / 2;
        video.endUs = 6 * S;
    }

    /** Opens the transition list of a storyboard slot and taps the first transition not named skip. */
    private Transition pickTransition(int slot, String skip) throws Exception {
        // Storyboard children alternate: slot n is child 2n and clip n is child 2n + 1. Two clips
        // therefore give five children, and three clips give seven.
        LinearLayout board = (LinearLayout) editor.findViewById(R.id.mainSubpanelStoryboard);
        board.getChildAt(slot * 2).performClick();
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.mainPanelTransitions);
        // More than two rows are needed before any are read. A row whose entry has no transition
        // (the none choice) is passed over, as is the one named skip.
        await(() -> list.getChildCount() > 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            SampleListAdapter.TransitionItem item = (SampleListAdapter.TransitionItem) list.getChildViewHolder(list.getChildAt(i));
            Transition transition = item.entry.transition;
            if (transition != null && !transition.effect.resourceName.equals(skip)) {
                item.itemView.performClick();
                // The idle lets any work that the tap posts run before the caller checks the
                // project or the toast.
                shadowOf(getMainLooper()).idle();
                return transition;
            }
        }
        // This is reached when no listed row has a transition other than skip.
        throw new AssertionError("no transition listed");
    }

    /** Taps a clip of the storyboard, then a tool button of the main panel. */
    private void openPanel(int clip, int button) {
        ((LinearLayout) editor.findViewById(R.id.mainSubpanelStoryboard)).getChildAt(clip * 2 + 1).performClick();
        // The clip is tapped first because the tool buttons act on the selected clip: openPanel(0,
        // ...) edits the photo, and openPanel(1, ...) edits the video.
        editor.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void apply() {
        // Apply is an options menu item clicked through the shadow. Trims of either clip then ask
        // for confirmation, which the callers accept.
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        shadowOf(getMainLooper()).idle();
    }

    /** A drag on the view from x to x2, halfway down. */
    private static void drag(View view, float x, float x2) {
        // With no moves in between, the view sees one jump from x to x2.
        touch(view, MotionEvent.ACTION_DOWN, x);
        touch(view, MotionEvent.ACTION_MOVE, x2);
        touch(view, MotionEvent.ACTION_UP, x2);
    }

    /** A touch of the view at x, halfway down. */
    private static void touch(View view, int action, float x) {
        // Each action reuses down time 0 and the current uptime. The event is recycled after
        // dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0L, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void openedProjectPlaysSeeksAndScrubs() throws Exception {
        open();
        MainPanelFragment panel = editor.mainPanel;
        final MoviePlayer player = editor.controller.player;
        assertEquals("00:03", panel.movieTotalDuration.getText().toString());
        // the canvas of the titles and stickers: a landscape project
        assertEquals(1280, editor.project.width);
        // the seek bar dragged to its middle
        SeekBar bar = panel.movieSeekBar;
        // The listener is called by hand in the order a real drag fires it: start, then change,
        // then stop.
        panel.seekListener.onStartTrackingTouch(bar);
        panel.seekListener.onProgressChanged(bar, bar.getMax() / 2, true);
        panel.seekListener.onStopTrackingTouch(bar);
        // Half of getMax() lands on 3 * S / 2, so the bar spans the whole project. The label then
        // shows 00:01 because it drops the half second.
        await(() -> player.getCurrentPosition() == 3 * S / 2);
        assertEquals("00:01", panel.movieCurPosition.getText().toString());

        // a swipe to the right scrubs forward, with its hint
        View preview = editor.getTouchView();
        // The first move of 50 px starts the swipe. After the pause, a second move of a quarter of
        // the view's width scrubs forward.
        touch(preview, MotionEvent.ACTION_DOWN, 70f);
        touch(preview, MotionEvent.ACTION_MOVE, 120f);
        Thread.sleep(60);
        touch(preview, MotionEvent.ACTION_MOVE, 120f + preview.getWidth() / 4f);
        touch(preview, MotionEvent.ACTION_UP, 120f + preview.getWidth() / 4f);
        // The hint reads + 0.6, and the player ends 6 * S / 10 past the 3 * S / 2 where the seek
        // left it.
        assertEquals("+ 0.6", ((TextView) editor.findViewById(R.id.editorHintText)).getText().toString());
        await(() -> player.getCurrentPosition() == 3 * S / 2 + 6 * S / 10);

        // a tap plays to the end, which rewinds to the start
        touch(preview, MotionEvent.ACTION_DOWN, 70f);
        // A down and an up at the same point make a tap, which starts playback.
        touch(preview, MotionEvent.ACTION_UP, 70f);
        // Passing 5 * S / 2 proves that playback started. Reaching the end then puts both the bar
        // and the player back at 0, with the switcher's first child (play) shown.
        await(() -> player.getCurrentPosition() > 2 * S + S / 2);
        await(() -> bar.getProgress() == 0 && player.getCurrentPosition() == 0L);
        assertTrue(editor.controller.playbackListener.isFirstShown());
    }

    @Test
    public void seekAfterAPauseStaysPausedAndSeekWhilePlayingResumes() throws Exception {
        open();
        MainPanelFragment panel = editor.mainPanel;
        final MoviePlayer player = editor.controller.player;
        View playPause = editor.findViewById(R.id.editorPlaySwitcher);
        SeekBar bar = panel.movieSeekBar;
        // The first click plays and the second click pauses once the position has passed S / 5;
        // isFirstShown then confirms the paused state.
        playPause.performClick();
        await(() -> player.getCurrentPosition() > S / 5);
        playPause.performClick();
        assertTrue(editor.controller.playbackListener.isFirstShown());
        panel.seekListener.onStartTrackingTouch(bar);
        panel.seekListener.onProgressChanged(bar, bar.getMax() / 2, true);
        panel.seekListener.onStopTrackingTouch(bar);
        await(() -> player.getCurrentPosition() == 3 * S / 2);
        // The 300 ms and the idle would let the position move if the seek had resumed playback; it
        // must stay at 3 * S / 2.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(3 * S / 2, player.getCurrentPosition());
        assertTrue(editor.controller.playbackListener.isFirstShown());

        // during playback the seek bar's drag resumes it, and the switcher shows pause
        playPause.performClick();
        // Playback is running again, and a drag to 0 must leave it running: the position passes S
        // / 5, and the switcher shows its child 1, pause.
        panel.seekListener.onStartTrackingTouch(bar);
        panel.seekListener.onProgressChanged(bar, 0, true);
        panel.seekListener.onStopTrackingTouch(bar);
        await(() -> player.getCurrentPosition() > S / 5 && !editor.controller.playbackListener.isFirstShown());
        assertSame(((ViewSwitcher) playPause).getChildAt(1), ((ViewSwitcher) playPause).getCurrentView());
    }

    @Test
    public void transitionPickedBetweenTwoClipsAndItsDurationAreSaved() throws Exception {
        // Without this, a listed transition is too long for the clips and is refused (see
        // transitionTooLongForItsClipsIsRefused).
        lengthenPhoto();
        open();
        // Slot 1 lies between the photo and the video. Dissolve is skipped because the video
        // already has it, so the saved effect proves the pick.
        Transition picked = pickTransition(1, "Dissolve");
        // the duration dialog of the slot: 0.1 s steps
        LinearLayout board = (LinearLayout) editor.findViewById(R.id.mainSubpanelStoryboard);
        // Child 2 is slot 1 again; tapping it selects the slot so that the duration button acts on
        // it.
        board.getChildAt(2).performClick();
        editor.findViewById(R.id.mainTransitionDuration).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar duration = (SeekBar) dialog.findViewById(R.id.settingDialogTxDurationSeekBar);
        // Steps of 0.1 s up to a maximum of 14: progress p means (p + 1) / 10 s, so 9 gives 1.0 s
        // and 14 gives 1.5 s.
        assertEquals(14, duration.getMax());
        duration.setProgress(9);
        // The value is taken on stop-tracking, which setProgress does not fire, so the call goes
        // through the shadow's listener.
        shadowOf(duration).getOnSeekBarChangeListener().onStopTrackingTouch(duration);
        assertEquals("1.0", ((TextView) dialog.findViewById(R.id.settingDialogTxDurationText)).getText().toString());
        dialog.dismiss();
        // back closes the list first
        editor.onBackPressed();
        // With the list closed, the bottom bar is enabled again, so the back in leave() finishes
        // the page.
        assertTrue(editor.mainPanel.isBottomBarEnabled());

        ProjectEditor saved = leave();
        Transition in = ((VideoClip) saved.getClipAt(0, 1).clip).inTransition;
        assertEquals(picked.effect.resourceName, in.effect.resourceName);
        // The saved length is the one chosen with progress 9. The same effect is both the video's
        // in-transition and the photo's out-transition.
        assertEquals(S, in.durationUs);
        assertEquals(picked.effect.resourceName, ((VideoClip) saved.getClipAt(0, 0).clip).outTransition.effect.resourceName);
    }

    @Test
    public void transitionTooLongForItsClipsIsRefused() throws Exception {
        open();
        // a listed transition lasts 4 s; the clips 1.5 s
        pickTransition(1, "Dissolve");
        // The toast explains the refusal, and the video keeps the Dissolve it already had.
        assertEquals(editor.getString(R.string.panel_main_trans_cannot_add_to_short_clip), ShadowToast.getTextOfLatestToast());
        assertEquals("Dissolve", ((VideoClip) editor.project.getClipAt(0, 1).clip).inTransition.effect.resourceName);
    }

    @Test
    public void noTransitionPickedAtTheEndKeepsTheCredits() throws Exception {
        // The credits need a font path for the same reason as the title in setUp; they are placed
        // on track 3 from 2 * S to 3 * S.
        TextClip credits = new TextClip(null);
        credits.fontPath = "__DEFAULT__";
        ProjectManagerTest.add(project, 3, credits, 2 * S, 3 * S);
        open();
        ((LinearLayout) editor.findViewById(R.id.mainSubpanelStoryboard)).getChildAt(4).performClick();
        // Child 4 is slot 2, the slot after the last clip, at the end of the movie.
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.mainPanelTransitions);
        await(() -> list.getChildCount() > 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            SampleListAdapter.TransitionItem item = (SampleListAdapter.TransitionItem) list.getChildViewHolder(list.getChildAt(i));
            // Only the none row is tapped; picking it must not remove the credits.
            if (item.entry.transition == null) {
                item.itemView.performClick();
            }
        }
        shadowOf(getMainLooper()).idle();
        // Track 3 still holds its one clip in the saved project.
        assertEquals(1, leave().getClipCount(3));
    }

    @Test
    public void produceSavesAndStartsTheProducePage() throws Exception {
        open();
        shadowOf(editor).clickMenuItem(R.id.editorMenuProduce);
        // The produce page is started for a result, but not at once, so the test waits for it
        // instead of reading it straight away.
        await(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent produce = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ProduceActivity.class.getName(), produce.getComponent().getClassName());
        // Matching file names show that the produce page was given this project.
        assertEquals(info.fileName, ((ProjectInfo) produce.getParcelableExtra("intent.project_info")).fileName);
    }

    @Test
    public void trimOfAVideoKeepsOneSecondAtLeastAndIsSaved() throws Exception {
        open();
        openPanel(1, R.id.mainPanelTrimButton);
        View range = editor.findViewById(R.id.trimPanelTrimRange);
        // The range has no width until it is laid out, and perSecond below needs that width.
        await(() -> range.getWidth() > 0);
        shadowOf(getMainLooper()).idle();
        // The range spans the video's 3 * S / 2 source, so this many pixels make one second.
        float perSecond = range.getWidth() / 1.5f;
        // the in handle dragged to 0.3 s, the out handle to 0.6 s: the range keeps 1 s
        drag(range, 2f, 0.3f * perSecond);
        // The handles start at the edges, hence 2 px in. Dragging to 0.3 s and 0.6 s would leave
        // 0.3 s, under the 1 s minimum, so the range keeps 1 s and the toast says so.
        drag(range, range.getWidth() - 2f, 0.6f * perSecond);
        assertEquals(editor.getString(R.string.panel_tr_toast_message_min_duration, "1"), ShadowToast.getTextOfLatestToast());
        apply();
        // the title over the clip moves with it: the user confirms
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(getMainLooper()).idle();

        VideoClip clip = (VideoClip) leave().getClipAt(0, 1).clip;
        // The start is checked in seconds with a 0.01 tolerance, because a pixel position does not
        // map exactly onto microseconds; the length must be exact.
        assertEquals(0.3, clip.inTimeUs / 1e6, 0.01);
        assertEquals(S, clip.outTimeUs - clip.inTimeUs);
    }

    @Test
    public void kenBurnsRegionsPickedAtRandomAreSaved() throws Exception {
        open();
        openPanel(0, R.id.mainPanelKenBurnButton);
        // The random button picks both focus regions. They are read from the views before apply so
        // that the saved regions can be compared with them.
        editor.getSubpanelView().findViewById(R.id.kenburnsRandom).performClick();
        RectF start = ((RegionFocusImageView) editor.findViewById(R.id.kenburnsStartFocus)).getFocusRegion();
        RectF end = ((RegionFocusImageView) editor.findViewById(R.id.kenburnsEndFocus)).getFocusRegion();
        apply();

        RoiEffect roi = ((VideoClip) leave().getClipAt(0, 0).clip).roi;
        // The saved begin and end regions equal what the two views showed.
        assertEquals(start, roi.beginROI.toRectF());
        assertEquals(end, roi.endROI.toRectF());
    }

    @Test
    public void backInAChangedPanelAsksAndDiscardsTheChange() throws Exception {
        open();
        openPanel(0, R.id.mainPanelKenBurnButton);
        editor.getSubpanelView().findViewById(R.id.kenburnsRandom).performClick();
        editor.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.editor_message_confirm_discard_edit_subpanel_2),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Accepting the discard returns to the main panel and drops the random regions, both in
        // the live project and in storage.
        dialog.findViewById(R.id.dialog_positive).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(editor.currentPanel instanceof MainPanelFragment);
        assertNull(((VideoClip) editor.project.getClipAt(0, 0).clip).roi);
        assertNull(((VideoClip) leave().getClipAt(0, 0).clip).roi);
    }

    @Test
    public void colourPresetAndBrightnessAreSaved() throws Exception {
        open();
        openPanel(0, R.id.mainPanelCaButton);
        RecyclerView presets = (RecyclerView) editor.findViewById(R.id.colorPresetLists);
        // The list is scrolled first so that the row at position 1 has a view holder to click.
        presets.scrollToPosition(1);
        shadowOf(getMainLooper()).idle();
        presets.findViewHolderForAdapterPosition(1).itemView.performClick();
        SeekBar brightness = (SeekBar) editor.findViewById(R.id.colorAdjustPanelBrightnessSeekBar);
        brightness.setProgress(brightness.getMax() * 3 / 4);
        // The listener is called with fromUser set to true, as a drag would call it.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, brightness.getProgress(), true);
        apply();

        VideoClip clip = (VideoClip) leave().getClipAt(0, 0).clip;
        assertEquals("ColorPreset_Artistic_Orchid", clip.effects.get(0).effect.resourceName);
        // Three quarters of the bar must save a brightness above that of a fresh ColorAdj effect.
        FloatParam saved = (FloatParam) clip.colorAdjust.effect.getParam("IDS_Co_Param_Brightness_Name");
        FloatParam plain = (FloatParam) GlfxManager.getEffect("private_", "ColorAdj").getParam("IDS_Co_Param_Brightness_Name");
        assertTrue(saved.current[0] > plain.current[0]);
    }

    @Test
    public void musicPickedWithAFadeInAndTheVideoSoundOffAreSaved() throws Exception {
        open();
        // The permissions are granted up front so that the song-name tap goes straight to the
        // picker without the system request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPanel(0, R.id.mainPanelAudioButton);
        editor.findViewById(R.id.audioPanelSongNameText).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(4, pick.getIntExtra("mediapicker.Tab_Types", 0));

        // the picker answers with a song of the media store, trimmed to 0.5-2.5 s
        ContentValues row = new ContentValues();
        // A media-store row gives a real content id and file path; its DATA column is the path the
        // saved music clip must point at.
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.wav");
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
        Uri song = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(song, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        // A PCM track is registered at that path so that the song can be read.
        MoviePlayerTest.addTrack(path, MoviePlayerTest.pcm(), MoviePlayerTest.PCM_SAMPLE, 30);
        Intent picked = new Intent();
        // The song is 3 * S long, and the picker's extras trim it to the span from S / 2 to 5 * S
        // / 2.
        picked.putExtra("mediapicker.Picked_Unit", MediaItem.createAudio(ContentUris.parseId(song), "song", "song.wav", "audio/wav", 3000, 3 * S, 0, null));
        picked.putExtra("AUDIO_IN_TIME_US", S / 2);
        picked.putExtra("AUDIO_OUT_TIME_US", 5 * S / 2);
        // receiveResult answers the pending startActivityForResult as the picker would.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
        touch(editor.findViewById(R.id.audioPanelFadeInSwitch), MotionEvent.ACTION_DOWN, 1f);
        // the videos' own sound off
        touch(editor.findViewById(R.id.audioPanelOriginalAudioSwitch), MotionEvent.ACTION_DOWN, 1f);
        apply();

        ProjectEditor saved = leave();
        // mute is set on the video clip of track 0.
        assertTrue(saved.getClipAt(0, 1).mute);
        TimelineEntry music = saved.getClipAt(2, 0);
        assertEquals(path, ((MusicClip) music.clip).filePath);
        assertEquals(S / 2, music.clip.inTimeUs);
        assertEquals(5 * S / 2, music.clip.outTimeUs);
        // The fade-in is saved as 2 * S, the whole trimmed span (5 * S / 2 minus S / 2), and the
        // fade-out stays 0.
        assertEquals(2 * S, music.fadeInDurationUs);
        assertEquals(0L, music.fadeOutDurationUs);
    }

    @Test
    public void speedRangeOfAVideoIsSaved() throws Exception {
        open();
        openPanel(1, R.id.mainPanelAxButton);
        editor.findViewById(R.id.actionPanelAdd).performClick();
        shadowOf(getMainLooper()).idle();
        SeekBar speed = (SeekBar) editor.findViewById(R.id.actionPanelSpeedSeekBar);
        // Progress 4 is shown as speed 2.
        speed.setProgress(4);
        assertEquals(editor.getString(R.string.panel_ax_speed_value, "2"),
                ((TextView) editor.findViewById(R.id.actionPanelSpeedText)).getText().toString());
        apply();

        TimelineEntry video = leave().getClipAt(0, 1);
        ClipTiming range = ((VideoClip) video.clip).timeShifts.get(0);
        assertEquals(2.0, range.speed, 0.0);
        assertEquals(0L, range.inTimeUs);
        assertEquals(3 * S / 2, range.outTimeUs);
        // At speed 2, the range of 3 * S / 2 takes 3 * S / 4 on the timeline.
        assertEquals(3 * S / 4, video.endUs - video.beginUs);
    }

    /**
     * The video becomes a clip of 15 frames of 16x8, which the service reverses at that size; the
     * action panel opens on a range of the whole clip and reverses it.
     */
    private Dialog reverseWholeVideo() throws Exception {
        VideoClip video = (VideoClip) project.getClipAt(0, 1).clip;
        // A real file in the temporary folder, with the width and height of the clip registered
        // for it below.
        video.filePath = folder.newFile("clip.mp4").getPath();
        video.width = 16;
        video.height = 8;
        // 15 frames of 192 bytes each; the reversed file is later expected to be exactly 15 * 192
        // bytes.
        ConvertWorkerTest.registerClip(video.filePath, new byte[192], 16, 8, 15, 192);
        VideoConverterServiceTest.registerService();
        open();
        openPanel(1, R.id.mainPanelAxButton);
        editor.findViewById(R.id.actionPanelAdd).performClick();
        shadowOf(getMainLooper()).idle();
        // The reverse tab starts the conversion at once and shows its progress dialog, which is
        // returned to the caller.
        editor.findViewById(R.id.actionPanelReverseTab).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reverseRangeIsWrittenByTheServiceAndSaved() throws Exception {
        // the progress of the service shows until it has written the reversed range
        Dialog progress = reverseWholeVideo();
        assertTrue(progress instanceof ProgressDialog);
        // The dialog closes once the service has written the file; only then is the range applied.
        await(() -> !progress.isShowing());
        apply();

        ClipTiming range = ((VideoClip) leave().getClipAt(0, 1).clip).timeShifts.get(0);
        assertTrue(range.reverse);
        // The reversed file has the same frame count and frame size as the source.
        assertEquals(15 * 192, new File(range.reverseVideoPath).length());
    }

    @Test
    public void cancelledReverseLeavesTheRangeUnreversed() throws Exception {
        ProgressDialog progress = (ProgressDialog) reverseWholeVideo();
        // Cancel is the dialog's negative button.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(editor.getString(R.string.panel_ax_reverse_cancelled), ShadowToast.getTextOfLatestToast());
        apply();

        ClipTiming range = ((VideoClip) leave().getClipAt(0, 1).clip).timeShifts.get(0);
        // After the cancel, the range stays forward and has no reversed file.
        assertTrue(!range.reverse);
        assertNull(range.reverseVideoPath);
    }

    @Test
    public void photoTrimSetsItsLengthTurnsAndMirrorsIt() throws Exception {
        open();
        openPanel(0, R.id.mainPanelTrimButton);
        SeekBar length = (SeekBar) editor.findViewById(R.id.trimPanelPhotoDurationSeekBar);
        // 0.1 s steps from 0.1 s
        length.setProgress(24);
        // Progress 24 means (24 + 1) / 10 = 2.5 s, the photo's new length.
        assertEquals("2.5", ((TextView) editor.findViewById(R.id.trimPanelPhotoDurationText)).getText().toString());
        editor.getSubpanelView().findViewById(R.id.trimPanelRotateButton).performClick();
        editor.getSubpanelView().findViewById(R.id.trimPanelFlipButton).performClick();
        apply();
        // As with the video trim, apply asks for confirmation before the change is made.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(getMainLooper()).idle();

        ProjectEditor saved = leave();
        TimelineEntry photo = saved.getClipAt(0, 0);
        // The photo starts at 0, so its end equals the new length of 5 * S / 2.
        assertEquals(5 * S / 2, photo.endUs);
        assertEquals(92, photo.userRotate);
        // the video follows the photo
        assertEquals(5 * S / 2, saved.getClipAt(0, 1).beginUs);
    }

    @Test
    public void titleBadgeShowsUntilTheTitlePanelIsOpened() throws Exception {
        open();
        View title = editor.findViewById(R.id.mainPanelTitleButton);
        // Before any panel has been opened, the new badge shows on the title button but not on the
        // trim button.
        assertEquals(View.VISIBLE, title.findViewById(R.id.mainPanelNew).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelTrimButton).findViewById(R.id.mainPanelNew).getVisibility());
        title.performClick();
        shadowOf(getMainLooper()).idle();
        // Back closes the title panel; after that, the badge must be gone from the title button.
        editor.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelTitleButton).findViewById(R.id.mainPanelNew).getVisibility());
    }

    @Test
    public void helpShowsUntilItsTipIsTurnedOffAndWatchOpensTheVideo() throws Exception {
        open();
        openPanel(1, R.id.mainPanelTrimButton);
        // The first opening of the trim panel shows its help dialog.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.help_watch).performClick();
        Intent watch = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals(Uri.parse(HelpScreen.TRIM.url), watch.getData());
        // The tip is turned off before the dialog is closed; that is why reopening the panel shows
        // no new dialog and the latest dialog is still this one.
        help.findViewById(R.id.help_show_tip).performClick();
        help.findViewById(R.id.help_main).performClick();
        assertTrue(!help.isShowing());

        editor.onBackPressed();
        shadowOf(getMainLooper()).idle();
        openPanel(1, R.id.mainPanelTrimButton);
        assertSame(help, ShadowDialog.getLatestDialog());
    }

    @Test
    public void addedMediaComeBackFromThePicker() throws Exception {
        open();
        editor.findViewById(R.id.mainSubpanelAddMedia).performClick();
        await(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.hasExtra("editor.pip_track_usage"));

        // the picker saves the project with one more clip and gives it back
        TimelineEntry again = project.getClipAt(0, 1).copy();
        // A copy of the video is placed after it, from 3 * S to 9 * S / 2, and saved under info as
        // the picker would save it.
        again.beginUs = 3 * S;
        again.endUs = 9 * S / 2;
        project.insertClip(0, -1, again);
        assertEquals(null, ProjectManagerTest.save(info, project).error);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("intent.project_info", info));
        // The editor reloads the project from the returned entry, and track 0 now has three clips.
        await(() -> editor.project.getClipCount(0) == 3);
        // three clips and four slots
        assertEquals(7, ((LinearLayout) editor.findViewById(R.id.mainSubpanelStoryboard)).getChildCount());
    }

    @Test
    public void pickerThatTurnsTheProjectUprightGivesAnUprightPreview() throws Exception {
        open();
        editor.findViewById(R.id.mainSubpanelAddMedia).performClick();
        await(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // the picker saves the project at 9:16 and gives it back
        project.setAspectRatio(2);
        assertEquals(null, ProjectManagerTest.save(info, project).error);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("intent.project_info", info));
        // A project that turns upright makes the editor finish and start itself again; the intent
        // it started builds the new page.
        await(() -> editor.isFinishing());
        Intent again = shadowOf(editor).getNextStartedActivity();
        // The old page is shut down here because page is replaced on the next line, and tearDown
        // only closes the new one.
        page.pause().stop().destroy();
        page = Robolectric.buildActivity(EditorActivity.class, again).setup();
        editor = page.get();
        await(() -> editor.project != null);
        assertTrue(editor.controller.portrait);
        // Upright, the canvas is 720 wide, against the 1280 of the landscape project in
        // openedProjectPlaysSeeksAndScrubs.
        assertEquals(720, editor.project.width);
        View preview = editor.findViewById(R.id.editorMovieView);
        // The preview is laid out taller than it is wide.
        assertTrue(preview.getHeight() > preview.getWidth());
    }
}
