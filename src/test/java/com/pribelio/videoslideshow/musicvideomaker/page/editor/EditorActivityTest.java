package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import static com.torletro.cesar.player.MoviePlayerTest.S;
import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.MainPanelFragment;
import com.torletro.cesar.player.MoviePlayer;

import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.torletro.cesar.player.MoviePlayerTest;

import java.util.concurrent.atomic.AtomicInteger;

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

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProjectInfo info;
    private ActivityController<EditorActivity> page;
    private EditorActivity editor;

    @Before
    public void setUp() throws Exception {
        ProjectManagerTest.mountStorage();
        info = ProjectManagerTest.create();
        ProjectEditor project = MoviePlayerTest.project(folder.getRoot(), MoviePlayerTest.MUSIC);
        // the title panel gives a title its font
        ((TextClip) project.getClipAt(1, 0).clip).fontPath = "__DEFAULT__";
        assertEquals(null, ProjectManagerTest.save(info, project).error);
    }

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    /** Opens the saved project in the editor and gives its preview a surface. */
    private EditorActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        intent.putExtra("intent.project_info", info);
        page = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        editor = page.get();
        await(() -> editor.project != null);
        TextureView view = editor.controller.movieView.getTextureView();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        await(() -> editor.controller.player != null);
        // the first frame shown, at 0
        final AtomicInteger ready = new AtomicInteger();
        editor.controller.player.addListener(new MoviePlayer.PlayerListener() {
            @Override public void onReady() { ready.incrementAndGet(); }
            @Override public void onProgress() { }
            @Override public void onBuffering() { }
            @Override public void onCompletion() { }
            @Override public void onStopped() { }
        });
        await(() -> ready.get() > 1);
        return editor;
    }

    /** A touch of the view at x, halfway down. */
    private static void touch(View view, int action, float x) {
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
        // the seek bar dragged to its middle
        SeekBar bar = panel.movieSeekBar;
        panel.seekListener.onStartTrackingTouch(bar);
        panel.seekListener.onProgressChanged(bar, bar.getMax() / 2, true);
        panel.seekListener.onStopTrackingTouch(bar);
        await(() -> player.getCurrentPosition() == 3 * S / 2);
        assertEquals("00:01", panel.movieCurPosition.getText().toString());

        // a swipe to the right scrubs forward, with its hint
        View preview = editor.getTouchView();
        touch(preview, MotionEvent.ACTION_DOWN, 70f);
        touch(preview, MotionEvent.ACTION_MOVE, 120f);
        Thread.sleep(60);
        touch(preview, MotionEvent.ACTION_MOVE, 120f + preview.getWidth() / 4f);
        touch(preview, MotionEvent.ACTION_UP, 120f + preview.getWidth() / 4f);
        assertEquals("+ 0.6", ((TextView) editor.findViewById(R.id.editorHintText)).getText().toString());
        await(() -> player.getCurrentPosition() == 3 * S / 2 + 6 * S / 10);

        // a tap plays to the end, which rewinds to the start
        touch(preview, MotionEvent.ACTION_DOWN, 70f);
        touch(preview, MotionEvent.ACTION_UP, 70f);
        await(() -> player.getCurrentPosition() > 2 * S + S / 2);
        await(() -> bar.getProgress() == 0 && player.getCurrentPosition() == 0L);
        assertTrue(editor.controller.playbackListener.isFirstShown());
    }
}
