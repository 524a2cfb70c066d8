package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.StorageLocation;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.torletro.cesar.media.MuxerWriterTest;
import com.torletro.cesar.media.SampleMuxer;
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
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The export page as a user runs it: a saved project opened from its intent, exported with the
 * page's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ProduceActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ProjectManagerTest.mountStorage();
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        MuxerWriterTest.addEncoder("OMX.test.avc.encoder", MediaFormat.createVideoFormat("video/avc", 1280, 720));
        MuxerWriterTest.addEncoder("OMX.test.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        SampleMuxer.samples.clear();
    }

    /** The player's project (its video on disk), without its music, saved. */
    private ProjectInfo saved() throws Exception {
        File video = folder.newFile("clip.mp4");
        ProjectEditor editor = MoviePlayerTest.project(folder.getRoot(), video.getPath(), MoviePlayerTest.MUSIC);
        editor.removeClipFromTrack(2, editor.getClipAt(2, 0));
        ((TextClip) editor.getClipAt(1, 0).clip).setFontPath("__DEFAULT__");
        ProjectInfo info = ProjectManagerTest.create();
        assertEquals(null, ProjectManagerTest.save(info, editor).error);
        return info;
    }

    private static ProduceActivity open(ProjectInfo info) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProduceActivity.class)
                .putExtra("intent.project_info", info);
        final ProduceActivity page = Robolectric.buildActivity(ProduceActivity.class, intent).setup().get();
        await(() -> page.timeline != null);
        return page;
    }

    /** Presses a view, a moment after the last press (a quick second press is ignored). */
    private static void press(Dialog dialog, ProduceActivity page, int id) {
        SystemClock.sleep(1000);
        (dialog != null ? dialog.findViewById(id) : page.findViewById(id)).performClick();
    }

    @Test
    public void exportAt720pWritesTheMovieAndTellsOfIt() throws Exception {
        ProduceActivity page = open(saved());
        press(null, page, R.id.btn_export_to_gallery);
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.produce_complete_ok_button) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());

        File[] movies = StorageLocation.PRIMARY_EXTERNAL_STORAGE.getDirectory().listFiles();
        assertEquals(1, movies.length);
        assertTrue(movies[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertTrue(movies[0].length() > 0);
        assertEquals(30 * 3, SampleMuxer.samples.get("video/avc").size());
        assertFalse(SampleMuxer.samples.get("audio/mp4a-latm").isEmpty());

        Cursor row = page.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DISPLAY_NAME + " = ?", new String[]{movies[0].getName()}, null);
        assertEquals(1, row.getCount());
        row.close();

        NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification told = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(0, told.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(page.getString(R.string.produce_notification_complete_title), told.extras.getString(Notification.EXTRA_TITLE));

        press(done, page, R.id.produce_complete_ok_button);
        assertFalse(done.isShowing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
