/*
 * Tests the sticker store page against a local AppServer that serves the stub data under
 * stubs/appserver/data. setUp starts the server and writes its URL into the app's shared
 * preferences under ApiClient.KEY_SERVER_URL, so the page's requests reach it; tearDown stops it.
 * Each test calls open, which builds the page and keeps its grid, then polls with await because
 * the list, the thumbnails and the sorted list all load asynchronously. The cases cover sorting
 * the three stickers by downloads, the full-screen preview of a sticker already on disk and the
 * order in which back closes things, and the toast shown when the server cannot be reached.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.sticker;

import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import appserver.AppServer;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.SampleStorage;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.MediaPreviewFragment;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StickerDownloadActivityTest {
    /**
     * Started afresh for each test and stopped in tearDown; the unreachable-server case stops it
     * early.
     */
    private AppServer server;
    /**
     * Set by open, together with grid; tests must call open before using either.
     */
    private StickerDownloadActivity store;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so the URL to use is read back from the
        // server.
        server = AppServer.start(new File("stubs/appserver/data"), 0);
        setServer(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void setServer(String url) {
        // commit writes synchronously, so the URL is stored before the page is built and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ACD_ANDROID_SETTING", 0).edit()
                .putString(ApiClient.KEY_SERVER_URL, url).commit();
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerDownloadActivity.class)
                .putExtra("StickerDownloadActivity.Is_Portrait", false);
        // Built with the portrait extra set to false.
        store = Robolectric.buildActivity(StickerDownloadActivity.class, intent).setup().get();
        grid = (RecyclerView) store.findViewById(R.id.downloadStickerRecyclerView);
    }

    /**
     * Joins the title text of each child currently laid out in the grid, separated by single
     * spaces. Only bound children count, so the string reflects what is on screen in display
     * order.
     */
    private String titles() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.append(((TextView) grid.getChildAt(i).findViewById(R.id.cloudStickerItemTitle)).getText()).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void gridShowsTheThumbnailsAndSortsByDownloads() throws Exception {
        open();
        // Loading is asynchronous, so the test waits until the adapter is set and all three cells
        // are laid out.
        await(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
        assertEquals("Balloons Stars Hearts", titles());
        // each cell shows its thumbnail, faded in over the placeholder
        final ImageView thumbnail = (ImageView) grid.getChildAt(0).findViewById(R.id.cloudStickerItemThumbnail);
        // The drawable becomes a TransitionDrawable once the thumbnail has loaded and starts
        // fading in over the placeholder.
        await(() -> thumbnail.getDrawable() instanceof TransitionDrawable);
        // Keeps the first adapter, so the wait below can tell when sorting has installed a new
        // one.
        final RecyclerView.Adapter first = grid.getAdapter();
        shadowOf(store).clickMenuItem(R.id.stickerDownloadMenuSort);
        // The sort menu opens a popup window; the latest popup recorded by the application shadow
        // is the one just shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.by_download).performClick();
        await(() -> grid.getAdapter() != first && grid.getChildCount() == 3);
        assertEquals("Stars Balloons Hearts", titles());
    }

    @Test
    public void downloadedStickerPreviewsFullScreenAndBackClosesThePreviewFirst() throws Exception {
        // Copies the served files of pip-balloons into the sticker directory, so the page finds
        // the sticker on disk and can preview it without downloading.
        File balloons = new File(SampleStorage.getStickerDirectory(false), "pip-balloons");
        balloons.mkdirs();
        for (File file : new File("stubs/appserver/data/files/stickers/pip-balloons").listFiles()) {
            Files.copy(file.toPath(), new File(balloons, file.getName()).toPath());
        }
        open();
        await(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
        // tapped once it is selected, tapped again it plays
        for (int i = 0; i < 2; i++) {
            grid.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The looper is drained after each tap, so the first tap's selection has taken effect
            // before the second tap plays.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View frame = store.findViewById(R.id.stickerDownloadPreviewFrame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        MediaPreviewFragment preview = (MediaPreviewFragment) store.getFragmentManager().findFragmentById(R.id.stickerDownloadPreviewFrame);
        assertTrue(preview.getArguments().getBoolean("Full_Screen_Player"));
        // The preview project holds the copied sticker image as the first clip of track 3.
        assertEquals(new File(balloons, "sticker.png").getPath(), ((MediaClip) store.getPreviewResult().getClipAt(3, 0).clip).getPath());

        // The first back only hides the preview frame and leaves the page open; the second back
        // finishes the page with RESULT_OK.
        store.onBackPressed();
        assertEquals(View.GONE, frame.getVisibility());
        assertFalse(store.isFinishing());
        store.onBackPressed();
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        // nothing was downloaded on this visit
        assertNull(shadowOf(store).getResultIntent().getStringExtra("StickerDownloadActivity.Last_Download_GUID"));
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        // With the server stopped before open, the list request fails, so the page shows the
        // connection toast and never sets an adapter.
        server.stop();
        open();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(store.getString(R.string.network_connect_to_server_fail), ShadowToast.getTextOfLatestToast());
        assertNull(grid.getAdapter());
    }
}
