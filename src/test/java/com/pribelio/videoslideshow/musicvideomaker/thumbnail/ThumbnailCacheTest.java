/*
 * Tests ThumbnailCache on photos and videos under Robolectric's native graphics mode, in which
 * bitmaps hold real pixels that can be compressed, scaled and decoded. Each test builds a
 * ThumbnailRequest, runs it through loadAsync and records the callbacks in a Frames listener. The
 * cache writes frames to files in ClipCache in the background, so the tests poll that directory.
 * For the video case, the media shadows are then reset to show that a second request is served
 * from those files. Colours are compared within a tolerance, since JPEG compression and scaling
 * shift channel values.
 */
package com.pribelio.videoslideshow.musicvideomaker.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.torletro.util.CommonUtils;
import com.torletro.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * onFrame asserts that each index equals the number of frames received so far, so frames must
     * arrive in index order with none skipped. times runs parallel to frames.
     */
    private static final class Frames implements ThumbnailCache.ThumbnailListener {
        final List<Bitmap> thumbnails = new ArrayList<>();
        final List<Bitmap> frames = new ArrayList<>();
        final List<Long> times = new ArrayList<>();

        @Override
        public void onThumbnail(Bitmap bitmap) {
            thumbnails.add(bitmap);
        }

        @Override
        public void onFrame(int index, long timestamp, Bitmap bitmap) {
            assertEquals(frames.size(), index);
            frames.add(bitmap);
            times.add(timestamp);
        }
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void assertMostly(int expected, int actual) {
        // Each of red, green and blue must be within 15 of the expected value, and alpha is
        // ignored. For example, expected GREEN 0x00FF00 against an actual 0x08F405 passes, with
        // differences of 8, 11 and 5. The failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    private static File cacheDir() {
        return new File(FileUtils.getCacheDir(App.getContext()), "ClipCache");
    }

    /** Waits for the disk cache files of the frames of path at times. */
    private static void waitForFrames(String path, List<Long> times) throws InterruptedException {
        for (long time : times) {
            // The test relies on the cache naming each file CommonUtils.makeKey(path, time as a
            // decimal string) inside ClipCache. It waits up to 500 rounds of 10 ms per file.
            File file = new File(cacheDir(), CommonUtils.makeKey(path, String.valueOf(time)));
            for (int i = 0; i < 500 && !file.isFile(); i++) Thread.sleep(10);
            assertTrue(file.isFile());
        }
    }

    @Test
    public void photoThumbnailIsScaledAndCachedOnDisk() throws Exception {
        File photo = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            solid(400, 300, Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Frames frames = new Frames();
        // isVideo true asks for one still image, the same for every time.
        ThumbnailCache.loadAsync(new ThumbnailCache.ThumbnailRequest(photo.getPath(), true, 0,
                Arrays.asList(0L, 1000L), frames, true)).get();
        // One thumbnail arrives but one frame arrives per asked time, so a photo yields the same
        // still image twice.
        assertEquals(1, frames.thumbnails.size());
        Bitmap thumbnail = frames.thumbnails.get(0);
        // The 400 by 300 photo is scaled by 0.64 to 256 by 192, which keeps its 4:3 shape.
        assertEquals(192, thumbnail.getHeight());
        assertEquals(256, thumbnail.getWidth());
        assertEquals(2, frames.frames.size());
        assertMostly(Color.GREEN, thumbnail.getPixel(10, 10));

        // Written to the disk cache in the background.
        Bitmap onDisk = null;
        // The photo's cache key is not computed here, so every file in ClipCache is decoded and a
        // 256-wide bitmap is taken as the cached thumbnail. The loop allows up to 500 rounds of 10
        // ms.
        for (int i = 0; i < 500 && onDisk == null; i++) {
            File[] cached = cacheDir().listFiles();
            // listFiles returns null until the background write has created the directory.
            for (File file : cached == null ? new File[0] : cached) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null && bitmap.getWidth() == 256) onDisk = bitmap;
            }
            Thread.sleep(10);
        }
        assertNotNull(onDisk);
        assertMostly(Color.GREEN, onDisk.getPixel(10, 10));
    }

    @Test
    public void videoFramesAtTheAskedTimesThenFromTheCache() throws Exception {
        File clip = folder.newFile("clip.mp4");
        String path = clip.getAbsolutePath();
        android.media.MediaFormat format = android.media.MediaFormat.createVideoFormat("video/avc", 320, 180);
        // A 90 degree rotation on the track is what makes the frames come out in portrait below.
        format.setInteger(android.media.MediaFormat.KEY_ROTATION, 90);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Frames sit at 0, 1 and 2 seconds in microseconds, coloured red, green and blue,
            // matching the times requested below.
            ShadowMediaMetadataRetriever.addFrame(path, i * 1_000_000L, solid(320, 180, colors[i]));
        }

        Frames frames = new Frames();
        List<Long> times = Arrays.asList(0L, 1_000_000L, 2_000_000L);
        ThumbnailCache.loadAsync(new ThumbnailCache.ThumbnailRequest(path, false, 0, times, frames, true)
                .setSize(160, 90)).get();
        assertEquals(times, frames.times);
        for (int i = 0; i < 3; i++) {
            // 320 by 180 halves to 160 by 90 to fit, and the 90 degree turn then makes 90 wide by
            // 160 tall.
            Bitmap frame = frames.frames.get(i);
            // Scaled to fit 160 x 90, then turned by the clip's rotation.
            assertEquals(90, frame.getWidth());
            assertEquals(160, frame.getHeight());
            // The point (45, 80) is the centre of the 90 by 160 frame, away from edges that
            // scaling may blend.
            assertMostly(colors[i], frame.getPixel(45, 80));
        }
        // The first frame doubles as the thumbnail.
        assertEquals(frames.frames.get(0), frames.thumbnails.get(0));

        // Once on disk, the frames come back on the calling thread without the video.
        waitForFrames(path, times);
        // The registered frames are cleared, so the second request cannot get pixels from the
        // metadata retriever.
        ShadowMediaMetadataRetriever.reset();
        Frames again = new Frames();
        // Nothing waits on the returned future here, so the assertions pass only if cache hits are
        // delivered before loadAsync returns.
        ThumbnailCache.loadAsync(new ThumbnailCache.ThumbnailRequest(path, false, 0, times, again, true)
                .setSize(160, 90));
        assertEquals(times, again.times);
        // Blue at index 2 shows that each cached file is matched to its own time, not only the
        // first.
        assertMostly(Color.BLUE, again.frames.get(2).getPixel(45, 80));
    }
}
