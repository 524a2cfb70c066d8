/*
 * Tests the app's API client end to end against a local AppServer that serves a copy of the data
 * folder placed in a per-test temporary folder. Before each test, startServer copies the data,
 * clears the client's static singletons through reflection and writes the server's URL into the
 * settings the client reads. After the test, the server is stopped. Each test submits tasks whose
 * callbacks write into one-element arrays, then calls await, which idles the Robolectric main
 * looper until a callback has filled its array, and only then asserts.
 */
package com.pribelio.videoslideshow.musicvideomaker.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.api.FontRequestTask;
import com.pribelio.videoslideshow.musicvideomaker.api.ItemListResponse;
import com.pribelio.videoslideshow.musicvideomaker.api.ItemListTask;
import com.pribelio.videoslideshow.musicvideomaker.api.NoticeStatusTask;
import com.pribelio.videoslideshow.musicvideomaker.database.DatabaseManager;
import com.pribelio.videoslideshow.musicvideomaker.download.FileDownloadTask;
import com.pribelio.videoslideshow.musicvideomaker.util.FontInfo;
import com.pribelio.videoslideshow.musicvideomaker.util.FontManager;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.stream.Stream;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Starts the stand-in server on a free port on a copy of its data in folder and points the
     * app's settings at it; the client's state of earlier tests (its instance, the cached notice
     * status, the notice database) is dropped.
     */
    public static AppServer startServer(File folder) throws IOException {
        // Files.walk visits each directory before its entries, so a target directory always exists
        // before a file is copied into it. The first path is the data root itself, which
        // relativizes to the empty path and so copies onto folder. Tests later read expected bytes
        // from folder, the same files the server serves.
        Path from = Paths.get("stubs/appserver/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, folder.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // These names must match private static fields of the client classes. ReflectionHelpers
        // throws at run time if a field is renamed or removed, so renaming one of them breaks
        // every test here.
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
        ReflectionHelpers.setStaticField(NoticeStatusTask.class, "cachedStatus", null);
        for (String field : new String[]{"helper", "dataStore", "readDatabase", "writeDatabase"}) {
            ReflectionHelpers.setStaticField(DatabaseManager.class, field, null);
        }
        // Port 0 lets the operating system pick the port, so the real address is known only
        // through server.getUrl().
        AppServer server = AppServer.start(folder, 0);
        // commit() writes synchronously, so both URLs are stored before a test makes its first
        // request. The feedback URL is the server URL with AppServer.FEEDBACK_PATH appended.
        App.getContext().getSharedPreferences("ACD_ANDROID_SETTING", Context.MODE_PRIVATE).edit()
                .putString(ApiClient.KEY_SERVER_URL, server.getUrl())
                .putString("FeedbackData.Url", server.getUrl() + AppServer.FEEDBACK_PATH).commit();
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of 10 ms give the ten-second bound. The condition is checked before each
        // sleep, so one that is already true costs no wait. A timeout throws nothing, and the
        // caller's next assertion or dereference then fails.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            // Under Robolectric the main looper runs posted tasks only when idled, so callbacks
            // that are handed to the main thread run only here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This last idle also runs any main-thread tasks posted after the condition became true,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;

    @Before
    public void start() throws Exception {
        server = startServer(folder.getRoot());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void refreshAsksForTheDomainsFirstAndCountsTheNewNotices() throws Exception {
        // The last seen notice id is seeded at 15, and the badge count of 2 and server maximum of
        // 17 asserted below are read with that seed in place.
        App.getContext().getSharedPreferences("ACD_ANDROID_SETTING", 0).edit()
                .putLong(NewBadgeTracker.getSeenMaxTidKey(NewBadgeTracker.NoticeViewKind.NoticeView), 15L).commit();
        ApiClient client = ApiClient.getInstance();
        // A one-element array lets the lambda change the count, because locals captured by a
        // lambda must be effectively final.
        final int[] told = new int[1];
        client.addListener(() -> told[0]++);
        client.refresh();
        await(() -> told[0] > 0);
        // List equality checks both the order (config before notice status) and that no other
        // request was made.
        assertEquals(Arrays.asList("/api/config", "/api/notice/status"), server.getRequests());
        assertEquals(2L, (long) client.badgeTracker.badgeCounts.get(NewBadgeTracker.NoticeKind.Notice));
        assertTrue(client.badgeTracker.isNewByItem.get(NewBadgeTracker.NoticeItemKind.NoticeItem));
        assertEquals(17L, (long) client.badgeTracker.serverMaxTids.get(NewBadgeTracker.NoticeKind.Notice));
    }

    @Test
    public void stickerAndFontFilesDownload() throws Exception {
        // The sticker store's list gives each sticker's zip, which the download client fetches.
        final ItemListResponse[] list = new ItemListResponse[1];
        // onError is empty, so a failed request leaves list[0] null and shows up only as an await
        // timeout followed by a NullPointerException below.
        ApiClient.getInstance().submit(new ItemListTask(ApiClient.getInstance(), 1, "NEW", "pip", new ItemListTask.ItemListCallback() {
            public void onResult(ItemListResponse result) { list[0] = result; }
            public void onError(ApiError error) { }
            public void onCancel(Void result) { }
        }));
        await(() -> list[0] != null);
        // The guid is also the sticker's directory under files/stickers, whose served file is
        // compared at the end of the zip check.
        assertEquals("pip-balloons", list[0].items.get(0).guid);
        final File[] zip = new File[1];
        ApiClient.getDownloadClient().submit(new FileDownloadTask(URI.create(list[0].items.get(0).downloadUrl), new File(folder.getRoot(), "balloons.dzp"), new FileDownloadTask.DownloadCallback() {
            public void onResult(File file) { zip[0] = file; }
            public void onError(ApiError error) { }
            public void onCancel() { }
            public void onProgress(Fraction progress) { }
        }));
        await(() -> zip[0] != null);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip[0]))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("sticker.png", entry.getName());
            assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "files/stickers/pip-balloons/sticker.png").toPath()), in.readAllBytes());
        }
        // A file that the server does not have is an error, and no file is left.
        final ApiError[] missing = new ApiError[1];
        final File gone = new File(folder.getRoot(), "gone.dzp");
        // Swapping ".zip" for "-gone.zip" in the listed URL names a file the server does not have.
        // onResult clears zip[0], so the assertNotNull afterwards proves that onResult never ran
        // for it.
        ApiClient.getDownloadClient().submit(new FileDownloadTask(URI.create(list[0].items.get(0).downloadUrl.replace(".zip", "-gone.zip")), gone, new FileDownloadTask.DownloadCallback() {
            public void onResult(File file) { zip[0] = null; }
            public void onError(ApiError error) { missing[0] = error; }
            public void onCancel() { }
            public void onProgress(Fraction progress) { }
        }));
        await(() -> missing[0] != null);
        assertNotNull(zip[0]);
        assertFalse(gone.exists());

        // The style dialog's font request writes the font into its catalogue file and loads it.
        ReflectionHelpers.setStaticField(FontManager.FontCache.class, "loaded", false);
        // The FontInfo is fetched before the request, and the same object is checked afterwards,
        // so the request must fill in this entry's fontPath and typeface rather than replace the
        // entry.
        FontInfo font = FontManager.FontRegistry.getFont("Frijole");
        // Index 0 records that the callback ran and index 1 records its success flag, so await can
        // wait on the call whatever its outcome.
        final boolean[] finished = new boolean[2];
        final long[] received = new long[1];
        ApiClient.getInstance().submit(new FontRequestTask(ApiClient.getInstance(), new ArrayList<>(Arrays.asList("Frijole")), new FontRequestTask.FontRequestListener() {
            public void onFontDownloadFinish(boolean success) { finished[0] = true; finished[1] = success; }
            public void onFontDownloadUpdate(long downloaded, long total) { received[0] = downloaded; }
        }));
        await(() -> finished[0]);
        assertTrue(finished[1]);
        byte[] served = Files.readAllBytes(new File(folder.getRoot(), "files/fonts/Frijole.ttf").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(font.fontPath).toPath()));
        // Only the last progress value is kept, so this checks that the final update reports the
        // whole served file.
        assertEquals(served.length, received[0]);
        assertNotNull(font.typeface);
    }
}
