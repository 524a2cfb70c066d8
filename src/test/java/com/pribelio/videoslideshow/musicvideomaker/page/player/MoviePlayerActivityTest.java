/*
 * Tests the movie player page on saved projects: one project plays to its end, and one with
 * missing clips shows why. setUp mounts storage and clears saved projects. start() sets the
 * title's font, saves the project and opens the page with the project's info in its intent. The
 * playing test registers a video and a music file with MoviePlayerTest, gives the preview a
 * surface, and follows the seek bar to its maximum. The other test skips registration and expects
 * a dialog in place of a preview.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.player;

import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.MediaPreviewFragment;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.torletro.cesar.glrender.GlesRecorder;
import com.torletro.cesar.player.MoviePlayerTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ProjectManagerTest.mountStorage();
        ProjectManagerTest.clearProjects();
    }

    /**
     * The save must report no error; the page then loads the project from storage by the
     * ProjectInfo in its intent, not from this editor object.
     */
    private static MoviePlayerActivity start(ProjectEditor editor) throws Exception {
        ProjectInfo info = ProjectManagerTest.create();
        // The title panel gives every title its font.
        ((TextClip) editor.getClipAt(1, 0).clip).setFontPath("__DEFAULT__");
        assertNull(ProjectManagerTest.save(info, editor).error);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class);
        intent.putExtra("intent.project_info", info);
        return Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
    }

    /**
     * Writes 16 zero bytes, so the file exists with content; the media facts come from
     * registerMedia, not from these bytes.
     */
    private static File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        return file;
    }

    @Test
    public void savedProjectPlaysToItsEnd() throws Exception {
        String video = file(folder.getRoot(), "clip.mp4").getPath();
        String music = file(folder.getRoot(), "song.wav").getPath();
        // The paths are registered before the project is built and saved, so the page finds them
        // when it loads the project.
        MoviePlayerTest.registerMedia(video, music);
        // The project is built with the registered music, and the next line swaps the clip at
        // track 0, index 1 to the registered video.
        ProjectEditor editor = MoviePlayerTest.project(folder.getRoot(), music);
        ((VideoClip) editor.getClipAt(0, 1).clip).filePath = video;
        final MoviePlayerActivity page = start(editor);
        // The preview fragment is added after loading, so the test waits for it before reading its
        // state.
        await(() -> page.getFragmentManager().findFragmentById(R.id.playerPreviewFrame) != null);

        MediaPreviewFragment preview = (MediaPreviewFragment) page.getFragmentManager().findFragmentById(R.id.playerPreviewFrame);
        assertEquals(MediaPreviewFragment.PreviewState.FULL_SCREEN, preview.state);
        // The draw count is taken before the surface arrives, so the later check proves that
        // frames were drawn for this playback.
        int drawn = GlesRecorder.draws;
        // The host gives the movie's view its surface once it is on screen.
        preview.playerView.getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        // The seek bar's progress shows how far playback has got.
        final SeekBar bar = (SeekBar) page.findViewById(R.id.mediaPreviewSeekBar);
        // The first wait shows playback has begun; the check after it shows it has not yet jumped
        // to the end; the second wait then follows it to the maximum.
        await(() -> bar.getProgress() > 0);
        assertTrue(bar.getProgress() < bar.getMax());
        await(() -> bar.getProgress() == bar.getMax());
        assertTrue(GlesRecorder.draws > drawn);

        // The back button finishes the page.
        page.findViewById(R.id.mediaPreviewBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void projectWithMissingClipsShowsWhy() throws Exception {
        // The music and the project's clips are not registered in this test, so loading finds
        // clips missing.
        final MoviePlayerActivity page = start(MoviePlayerTest.project(folder.getRoot(), MoviePlayerTest.MUSIC));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(page.getString(R.string.project_loaded_clips_missing), message.getText().toString());
        // No preview fragment is added when the project cannot be played.
        assertNull(page.getFragmentManager().findFragmentById(R.id.playerPreviewFrame));
        // Confirming the dialog finishes the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(page.isFinishing());
    }
}
