/*
 * Tests the list of produced videos. setUp mounts the shared test storage, empties the
 * Movies/videostudio/Video Editor folder, and writes two 64-byte video files with different
 * modification times plus one text file. The tests check that only the two videos are listed,
 * newest first, and that sharing one scans the file and sends its media store URI. They also check
 * that playing a selected video sends a file provider URI with read permission and the mime type
 * reported by the metadata retriever, and that deleting both videos after confirming shows the
 * empty message.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.videolister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;

import com.torletro.cesar.player.MoviePlayerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoListerActivityTest {
    /**
     * The two video files written by setUp, kept so the assertions can compare the list's entries
     * and check that the files are deleted.
     */
    private File older, newer;

    /** Two produced videos, the second one newer, and a file that is not a video. */
    @Before
    public void setUp() throws Exception {
        ProjectManagerTest.mountStorage();
        // This is the folder the page lists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "videostudio/Video Editor");
        dir.mkdirs();
        // mountStorage keeps one storage folder for the whole JVM, so files left by earlier tests
        // are removed first.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        // The times lie 100000 ms apart, so newer sorts first. notes.txt has the latest time of
        // all yet is not listed, and newer.MP4 is listed despite its upper-case extension.
        older = write(new File(dir, "older.mp4"), 1000000000000L);
        newer = write(new File(dir, "newer.MP4"), 1000000100000L);
        write(new File(dir, "notes.txt"), 1000000200000L);
    }

    /**
     * Writes 64 zero bytes so the file is not empty, sets its modification time, and returns the
     * file for the fields.
     */
    private static File write(File file, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        file.setLastModified(modified);
        return file;
    }

    private static VideoListerActivity start() {
        return Robolectric.buildActivity(VideoListerActivity.class).setup().get();
    }

    /**
     * Finds the view with the given id inside the list item at that adapter position; if the item
     * is not laid out, the holder is null and the call throws.
     */
    private static View row(VideoListerActivity page, int position, int id) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.videoListerRecyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void listsTheVideosNewestFirstAndSharesOneAsContent() throws Exception {
        VideoListerActivity page = start();
        assertEquals(2, page.adapter.getItemCount());
        assertEquals(newer, page.adapter.files.get(0));
        assertEquals(older, page.adapter.files.get(1));

        // Position 1 is the older video, because the list shows the newest first.
        row(page, 1, R.id.videoListShare).performClick();
        final Intent[] chooser = new Intent[1];
        // Sharing finishes after the media scan, so the test polls; the one-element array lets the
        // lambda keep the intent it found.
        MoviePlayerTest.await(() -> (chooser[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(older.getAbsolutePath()));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        // the media store's row of the file, that the scan gives
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.AUTHORITY, stream.getAuthority());
        // Querying the display name through the content resolver proves that the stream URI is the
        // media store row of older.mp4.
        Cursor row = page.getContentResolver().query(stream, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("older.mp4", row.getString(0));
        row.close();
    }

    @Test
    public void selectedVideoPlaysWithItsType() {
        // Registers video/mp4 as the mime type the shadow retriever reports for the newer file;
        // the play intent is expected to carry it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(newer.getPath()),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        VideoListerActivity page = start();
        ((View) row(page, 0, R.id.videoListItemMask).getParent()).performClick();
        assertEquals(View.VISIBLE, row(page, 0, R.id.videoListItemMask).getVisibility());

        row(page, 0, R.id.videoListPlay).performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals("com.pribelio.videoslideshow.musicvideomaker.fileprovider", play.getData().getAuthority());
        assertTrue(play.getData().getPath().endsWith("/" + newer.getName()));
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteAfterConfirmLeavesTheEmptyMessage() {
        VideoListerActivity page = start();
        // Each pass deletes the item at position 0 and confirms the dialog; left runs 1, then 0,
        // the item count expected afterwards.
        for (int left = 1; left >= 0; left--) {
            row(page, 0, R.id.videoListDelete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, page.adapter.getItemCount());
        }
        assertFalse(newer.exists());
        assertFalse(older.exists());
        // The deleted file's path was passed to a media scan.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newer.getAbsolutePath()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.videoListerEmptyMessage).getVisibility());
    }
}
