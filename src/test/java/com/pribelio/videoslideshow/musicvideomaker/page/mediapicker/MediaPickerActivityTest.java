/*
 * Robolectric tests run MediaPickerActivity against a media store that MediaStoreProvider serves
 * and setUp fills, pick items through the folder list and storyboard, and check what the page
 * starts, returns or shows. The start helper builds the activity with tab, storyboard and caller
 * options. openFolder enters the tab's single folder and waits until its items are probed, and
 * pick selects and adds a row. Projects the picker saves are read back through ProjectManager with
 * open. Probing and saving run off the main thread, so checks wait with the imported await, and
 * layout advances the main looper by 100 ms to run layout passes and posted work.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.mediapicker;

import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.EditorActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.MediaPreviewFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.storyboard.ClipListAdapter;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.MediaInfoUtilsTest;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {
    /**
     * The song's length in microseconds, 10 s. setUp stores it as is in the extractor format and
     * divided by 1000 as the store's millisecond DURATION; the trim test scales pixels by it.
     */
    private static final long SONG_US = 10000000L;

    /**
     * Each test gets a fresh directory for the DCIM/Camera and Music files, whose absolute paths
     * the store rows record.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File photoA, photoB, video, song;
    /**
     * Holds the activity from the latest start call; row, openFolder and the tests read it.
     */
    private MediaPickerActivity page;

    /**
     * The media store holds two photos and a video in DCIM/Camera (the newest taken first: photo a,
     * photo b standing upright, the video) and a 10 s song in Music; the video and the song are registered with the
     * extractor shadow.
     */
    @Before
    public void setUp() throws Exception {
        ProjectManagerTest.mountStorage();
        ProjectManagerTest.clearProjects();
        // Registered before any row is inserted, so insert lands in this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File camera = folder.newFolder("DCIM", "Camera");
        // With DATE_TAKEN 3000 and 2000, a comes before b in the newest-first default order. b is
        // 36x64, taller than wide.
        photoA = photo(new File(camera, "a.png"), 64, 36, 3000L);
        photoB = photo(new File(camera, "b.png"), 36, 64, 2000L);
        // The video's row gets date 1000, a 5000 ms duration and a size of 1280x720, so it sorts
        // after both photos.
        video = MediaInfoUtilsTest.registerVideo(new File(camera, "clip.mp4"), "video/avc", 5000000L, 0);
        ContentValues values = row(video, "video/mp4", 1000L);
        values.put(MediaStore.Video.Media.DURATION, 5000L);
        values.put(MediaStore.Video.Media.WIDTH, 1280);
        values.put(MediaStore.Video.Media.HEIGHT, 720);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        song = new File(folder.newFolder("Music"), "song.mp3");
        // An empty file is enough: the song's length comes from the track registered with the
        // extractor shadow, keyed by the same path.
        new FileOutputStream(song).close();
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, SONG_US);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), format, new byte[64]);
        // An mp3 decoder without profile levels is added to the codec list, so a lookup for
        // audio/mpeg finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build());
        // DATE_TAKEN is 0 for the song. Its DURATION is SONG_US / 1000 = 10000 ms.
        values = row(song, "audio/mpeg", 0L);
        values.put(MediaStore.Audio.Media.DURATION, SONG_US / 1000);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Builds the columns every row shares. SIZE is read from the file at call time, so photo
     * writes the image before calling this. BUCKET_DISPLAY_NAME is the parent folder's name,
     * Camera or Music.
     */
    private static ContentValues row(File file, String mime, long taken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        return values;
    }

    /**
     * Goes through the application's resolver, so rows land in whichever provider is registered
     * for the authority.
     */
    private static void insert(android.net.Uri uri, ContentValues values) {
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /**
     * Writes a real PNG of the given size, then inserts its row with a matching WIDTH and HEIGHT.
     */
    private static File photo(File file, int width, int height, long taken) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = row(file, "image/png", taken);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private void start(int tabs, boolean storyboard, boolean forResult) {
        start(tabs, storyboard, forResult, null);
    }

    /**
     * Builds and sets up a fresh picker, passing tabs and storyboard as the same extras the home
     * page sends. The caller is set only after setup, so only code that reads it later, such as
     * when returning a result, sees EditorActivity.
     */
    private void start(int tabs, boolean storyboard, boolean forResult, ProjectInfo project) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class);
        intent.putExtra("mediapicker.Tab_Types", tabs);
        intent.putExtra("mediapicker.Show_Storyboard", storyboard);
        if (project != null) {
            intent.putExtra("intent.project_info", project);
        }
        page = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        if (forResult) {
            shadowOf(page).setCallingActivity(new ComponentName(page, EditorActivity.class));
        }
    }

    /**
     * Advances 100 ms of virtual time on the main looper, running layout and any delayed work due
     * in that span.
     */
    private static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not bound, so callers
        // lay the list out first.
        return page.recyclerViews.get(0).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap as the user gives it, the previous one long enough ago to count on its own. */
    private static void tap(View view) throws Exception {
        // The field is zeroed before every tap, so successive taps in one test, such as pick's
        // pair, are not measured against each other.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "lastClickTime", 0L);
        view.performClick();
        layout();
    }

    /** Opens the tab's only folder and waits until every item of it is probed. */
    private void openFolder(final int items) throws Exception {
        // First waits until the folder list binds its first row, then checks that the tab has
        // exactly one folder.
        await(() -> {
            layout();
            return page.recyclerViews.get(0).findViewHolderForAdapterPosition(0) != null;
        });
        assertEquals(1, page.recyclerViews.get(0).getAdapter().getItemCount());
        // Tapping the folder is expected to swap the list's adapter to a MediaPickerAdapter
        // holding the folder's items.
        tap(row(0));
        await(() -> {
            RecyclerView list = page.recyclerViews.get(0);
            if (!(list.getAdapter() instanceof MediaPickerAdapter) || list.getAdapter().getItemCount() != items) {
                return false;
            }
            layout();
            for (int i = 0; i < items; i++) {
                // Every row's mediaItemViewSwitcher being GONE is the sign that the item's probing
                // has finished.
                if (row(i).findViewById(R.id.mediaItemViewSwitcher).getVisibility() != View.GONE) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Selects the row, then adds it with a second tap. */
    private void pick(int position) throws Exception {
        tap(row(position));
        tap(row(position));
    }

    /**
     * ProjectManager delivers the opened editor through a callback. ProjectManagerTest.Await
     * blocks until it comes, and the editor is taken from its result.
     */
    private static ProjectEditor open(ProjectInfo info) throws Exception {
        ProjectManagerTest.Await<ProjectEditor> open = new ProjectManagerTest.Await<>();
        ProjectManager.openProject(info, false, open);
        return open.get().result;
    }

    @Test
    public void pickedMediaReorderedOnTheStoryboardMakeTheNewProject() throws Exception {
        // Tab type 1 with the storyboard, and no caller waiting for a result.
        start(1, true, false);
        // Three items: both photos and the video, with a.png first by date taken.
        openFolder(3);
        assertEquals("a.png", ((TextView) row(0).findViewById(R.id.mediaItemTitle)).getText().toString());
        for (int i = 0; i < 3; i++) {
            // Picks go in row order, so the storyboard holds a, b, video.
            pick(i);
        }
        RecyclerView storyboard = (RecyclerView) page.findViewById(R.id.mediaPickerStoryboard);
        assertEquals(3, storyboard.getAdapter().getItemCount());
        assertEquals(page.getString(R.string.drag_to_reorder), ((TextView) page.findViewById(R.id.mediaPickerStoryboardTip)).getText().toString());

        // The video is dragged to the front, and photo b swiped away.
        ItemTouchHelper.SimpleCallback drag = ((ClipListAdapter) storyboard.getAdapter()).dragHelper.callback;
        // Moving position 2 to 0 makes the order video, a, b. That puts b at position 2, which the
        // swipe then removes.
        drag.onMove(storyboard, storyboard.findViewHolderForAdapterPosition(2), storyboard.findViewHolderForAdapterPosition(0));
        layout();
        drag.onSwiped(storyboard.findViewHolderForAdapterPosition(2), ItemTouchHelper.UP);
        layout();
        assertEquals(2, storyboard.getAdapter().getItemCount());

        // OK saves a new project in the background and then starts the editor with its info, hence
        // the wait.
        page.findViewById(R.id.mediaPickerStoryboardOK).performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent editor = shadowOf(page).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        ProjectEditor project = open((ProjectInfo) editor.getParcelableExtra("intent.project_info"));
        assertEquals(2, project.getClipCount(0));
        VideoClip first = (VideoClip) project.getClipAt(0, 0).clip;
        VideoClip second = (VideoClip) project.getClipAt(0, 1).clip;
        assertEquals(video.getAbsolutePath(), first.filePath);
        // The first clip's outTimeUs equals the video's 5 s length.
        assertEquals(5000000L, first.outTimeUs);
        assertEquals(photoA.getAbsolutePath(), second.filePath);
        // The clips follow each other.
        assertEquals(5000000L, project.getClipAt(0, 1).beginUs);
        // A first clip of 1280x720, wider than tall, gives a project that is not wide aspect.
        assertFalse(project.isWideAspect());
    }

    @Test
    public void onePickWithoutStoryboardReturnsTheProjectToTheCaller() throws Exception {
        // Tab type 2 lists only the two photos, as openFolder(2) confirms. There is no storyboard,
        // and a caller is set.
        start(2, false, true);
        openFolder(2);
        // Row 1 is photo b (36x64). Without a storyboard, one add finishes the page with the
        // result.
        pick(1);
        await(() -> page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        ProjectEditor project = open((ProjectInfo) shadowOf(page).getResultIntent().getParcelableExtra("intent.project_info"));
        assertEquals(1, project.getClipCount(0));
        assertEquals(photoB.getAbsolutePath(), ((VideoClip) project.getClipAt(0, 0).clip).filePath);
        // An upright first clip makes an upright (wide aspect) project.
        assertTrue(project.isWideAspect());
    }

    @Test
    public void fullDiskKeepsThePickerWithAMessage() throws Exception {
        start(1, true, false);
        openFolder(3);
        pick(0);
        // Of 100000 blocks at the root, only 100 are free and available, which the save is
        // expected to reject.
        ShadowStatFs.registerStats("/", 100000, 100, 100);
        page.findViewById(R.id.mediaPickerStoryboardOK).performClick();
        await(() -> page.getString(R.string.project_space_not_enough).equals(ShadowToast.getTextOfLatestToast()));
        // No editor starts, and the page stays open with the toast.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());
    }

    /** Drags the trim view's handle at fromX to toX. */
    private static void drag(TrimView trim, float fromX, float toX) {
        // All three events share one timestamp; the move and the up both land at toX, at the
        // view's vertical middle.
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {fromX, toX, toX};
        for (int i = 0; i < 3; i++) {
            // The coordinates are in the trim view's own frame, since events are dispatched to it
            // directly.
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], xs[i], trim.getHeight() / 2f, 0);
            trim.dispatchTouchEvent(event);
            event.recycle();
        }
        layout();
    }

    @Test
    public void musicPickReturnsTheTrimmedRange() throws Exception {
        // Tab type 4 lists the song's folder, and a caller is set.
        start(4, false, true);
        openFolder(1);
        // Tapping the row's main area is expected to show its add button and trim view.
        tap(row(0).findViewById(R.id.mediaItemMain));
        View add = row(0).findViewById(R.id.mediaPickerAudioAddButton);
        assertEquals(View.VISIBLE, add.getVisibility());
        TrimView trim = (TrimView) row(0).findViewById(R.id.mediaPickerAudioTrimView);
        // width is the track between the paddings. usPerPixel turns pixels into song time and is
        // the tolerance of the final checks: for a width of 1000 px, one pixel is 10000 us.
        float left = trim.getPaddingLeft(), width = trim.getWidth() - left - trim.getPaddingRight();
        double usPerPixel = (double) SONG_US / width;
        // Each drag starts 8 dp inside the handle's end of the track, where the handle is grabbed.
        float handle = 8 * trim.getResources().getDisplayMetrics().density;

        // 2 s to 4 s is shorter than the 3 s a song must keep.
        drag(trim, left + handle, left + width / 5);
        // The right handle goes to two fifths, 4 s. After the left one went to one fifth, 2 s, the
        // range is 2 s long.
        drag(trim, left + width - handle, left + width * 2 / 5);
        tap(add);
        // A range that is too short keeps the page open with a toast.
        assertEquals(page.getString(R.string.media_duration_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        // The right handle, now near two fifths, moves to seven tenths, making the range 2 s to 7
        // s, which is 5 s long.
        drag(trim, left + width * 2 / 5 - handle, left + width * 7 / 10);
        tap(add);
        assertTrue(page.isFinishing());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(song.getAbsolutePath(), ((MediaItem) result.getParcelableExtra("mediapicker.Picked_Unit")).title);
        // The expected in and out times are 1/5 and 7/10 of 10 s, within one pixel's worth of
        // microseconds.
        assertEquals(2000000L, result.getLongExtra("AUDIO_IN_TIME_US", -1), usPerPixel);
        assertEquals(7000000L, result.getLongExtra("AUDIO_OUT_TIME_US", -1), usPerPixel);
    }

    @Test
    public void clipsAddedToAProjectGoBackToTheEditor() throws Exception {
        // A saved project with one clip, photo a, and aspect ratio 2 set.
        ProjectEditor saved = new ProjectEditor();
        saved.insertClip(0, -1, com.pribelio.videoslideshow.musicvideomaker.page.storyboard.TimelineClip.create(
                MediaItem.createImage(1, photoA.getAbsolutePath(), "a.png", "image/png", 64, 36, 0, 0, 0, null), false).entry);
        saved.setAspectRatio(2);
        ProjectInfo info = ProjectManagerTest.create();
        ProjectManagerTest.save(info, saved);
        // The project's info is passed, so the picker loads its clips into the storyboard; the
        // wait confirms the one saved clip is there.
        start(1, true, true, info);
        final RecyclerView storyboard = (RecyclerView) page.findViewById(R.id.mediaPickerStoryboard);
        await(() -> storyboard.getAdapter().getItemCount() == 1);
        openFolder(3);
        // Row 2 is the video, added after photo a.
        pick(2);
        // The upright project turns to the clips' lying aspect once the user agrees.
        page.findViewById(R.id.mediaPickerStoryboardOK).performClick();
        // Only after the dialog's positive button does the picker save and finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        await(() -> page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Reopening the same info reads what the picker saved: photo a, then the video, and not
        // wide aspect.
        ProjectEditor project = open(info);
        assertEquals(2, project.getClipCount(0));
        assertEquals(photoA.getAbsolutePath(), ((VideoClip) project.getClipAt(0, 0).clip).filePath);
        assertEquals(video.getAbsolutePath(), ((VideoClip) project.getClipAt(0, 1).clip).filePath);
        assertFalse(project.isWideAspect());
    }

    @Test
    public void chosenSortOrderIsAppliedAndKept() throws Exception {
        start(2, true, false);
        openFolder(2);
        assertEquals("a.png", ((TextView) row(0).findViewById(R.id.mediaItemTitle)).getText().toString());
        // The sort menu opens a popup. Ascending order is expected to put b.png first, the reverse
        // of the default, where a.png, with the later date taken, led.
        shadowOf(page).clickMenuItem(R.id.mediaPickerMenuSort);
        View options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        options.findViewById(R.id.order_asc).performClick();
        layout();
        assertEquals("b.png", ((TextView) row(0).findViewById(R.id.mediaItemTitle)).getText().toString());

        // The picker opened again sorts the folder the same way.
        start(2, true, false);
        openFolder(2);
        assertEquals("b.png", ((TextView) row(0).findViewById(R.id.mediaItemTitle)).getText().toString());
    }

    /** Flings the corner preview sideways. */
    private void fling(View frame, android.graphics.Rect corner) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // The x position moves 60 px left each step from the corner's centre, 10 ms apart: 0,
            // -60, -120, a quick sideways swipe.
            MotionEvent event = MotionEvent.obtain(now, now + 10 * i, actions[i], corner.centerX() - 60 * i, corner.centerY(), 0);
            frame.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void videoPreviewGoesFromFullScreenToTheCornerAndAway() throws Exception {
        start(1, true, false);
        openFolder(3);
        // The first tap selects the video row, and the second opens its preview full screen
        // through the play button.
        tap(row(2));
        tap(row(2).findViewById(R.id.mediaItemPlay));
        View frame = page.findViewById(R.id.mediaPickerPreviewFrame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        MediaPreviewFragment preview = (MediaPreviewFragment) page.getFragmentManager().findFragmentById(R.id.mediaPickerPreviewFrame);
        assertEquals(MediaPreviewFragment.PreviewState.FULL_SCREEN, preview.state);
        // Full screen hides the action bar.
        assertFalse(page.getSupportActionBar().isShowing());

        // Back shrinks the preview to the corner instead of leaving the page; 500 ms lets the
        // change finish.
        page.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MediaPreviewFragment.PreviewState.CORNER, preview.state);
        assertTrue(page.getSupportActionBar().isShowing());
        android.graphics.Rect corner = MediaPreviewFragment.getScreenRect(preview.previewView);
        // The corner rect must be narrower than the frame, so the preview has really shrunk.
        assertTrue(corner.width() < frame.getWidth());

        fling(frame, corner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The fling dismisses the preview: its state is VANISH, the frame is hidden and the
        // fragment is removed.
        assertEquals(MediaPreviewFragment.PreviewState.VANISH, preview.state);
        assertEquals(View.GONE, frame.getVisibility());
        assertNull(page.getFragmentManager().findFragmentById(R.id.mediaPickerPreviewFrame));
    }
}
