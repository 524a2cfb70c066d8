/*
 * Drives the GIF and still-image frame sources by hand, calling requestFrame at chosen times in
 * microseconds and collecting the bitmaps passed to the listener. The GIF is written from raw
 * bytes into a temporary folder, and the still images are solid-colour PNGs. Native graphics mode
 * gives decoded bitmaps real pixels, so getPixel can tell red from blue.
 */
package com.torletro.cesar.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.torletro.cesar.render.FrameListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 2x1 GIF playing twice: red for 100 ms, then blue for 300 ms. */
    private File writeGif() throws Exception {
        // Each value is written as one byte; the trailing comments mark the colour table and the
        // two frame delays.
        int[] bytes = {
                'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, 0x80, 0, 0,
                0xFF, 0, 0, 0, 0, 0xFF,                                      // red, blue
                0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 2, 0, 0,
                0x21, 0xF9, 4, 0, 10, 0, 0, 0,                              // 10 x 10 ms
                0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x04, 0x0A, 0,       // colour 0
                0x21, 0xF9, 4, 0, 30, 0, 0, 0,                              // 30 x 10 ms
                0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x4C, 0x0A, 0,       // colour 1
                0x3B};
        File gif = folder.newFile("two.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            // write(int) keeps only the low eight bits, so values up to 0xFF go out unchanged.
            for (int b : bytes) out.write(b);
        }
        return gif;
    }

    @Test
    public void framesFollowTheirDelaysAndLoops() throws Exception {
        GifFrameSource source = new GifFrameSource(writeGif().getPath(), 0);
        final List<Integer> colors = new ArrayList<>();
        source.setListener(new FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap, int width, int height) {
                assertEquals(2, width);
                assertEquals(1, height);
                // Both pixels of a frame must match, so one pixel stands for the colour of the
                // whole frame.
                assertEquals(bitmap.getPixel(0, 0), bitmap.getPixel(1, 0));
                colors.add(bitmap.getPixel(0, 0));
            }
        });
        // One loop lasts 100 + 300 = 400 ms: red covers 0 to 100 ms and blue covers 100 to 400 ms.
        assertTrue(source.requestFrame(0));
        assertFalse(source.requestFrame(50_000));          // same frame: not sent again
        assertFalse(source.requestFrame(100_000));         // the last frame of the loop
        // 450 ms is 50 ms into the second loop, so red comes back.
        assertTrue(source.requestFrame(450_000));          // second loop
        // 900 ms is past the 800 ms that two loops take, so blue stays.
        assertFalse(source.requestFrame(900_000));         // after two loops: the last frame stays
        source.release();
        // Four frames in all: red at 0, blue at 100 ms, red at 450 ms and blue at 900 ms. The
        // request at 50 ms adds none.
        assertEquals(4, colors.size());
        assertEquals(Color.RED, (int) colors.get(0));
        assertEquals(Color.BLUE, (int) colors.get(1));
        assertEquals(Color.RED, (int) colors.get(2));
        assertEquals(Color.BLUE, (int) colors.get(3));
    }

    @Test
    public void imagesFollowEachOtherAndAreSampledDown() throws Exception {
        List<String> paths = new ArrayList<>();
        int[] fill = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            File image = folder.newFile("image" + i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(fill[i]);
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(image.getPath());
        }
        // Both images are 400x200, larger than the 100 by 100 bound given here.
        ImageFrameSource source = new ImageFrameSource(paths, 100, 100);
        final List<Integer> colors = new ArrayList<>();
        source.setListener(new FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap, int width, int height) {
                // 400 is 4 times the longest side allowed: decoded at a quarter.
                assertEquals(100, width);
                assertEquals(50, height);
                colors.add(bitmap.getPixel(0, 0));
            }
        });
        assertTrue(source.requestFrame(0));
        assertFalse(source.requestFrame(50000));
        assertFalse(source.requestFrame(100000));
        // The return value of this call is not checked; only the frame it produces counts.
        source.requestFrame(250000);
        source.release();
        // The three frames are red, blue, then red again, so after the last image the sequence
        // starts over.
        assertEquals(3, colors.size());
        assertEquals(Color.RED, (int) colors.get(0));
        assertEquals(Color.BLUE, (int) colors.get(1));
        assertEquals(Color.RED, (int) colors.get(2));
    }

    @Test
    public void fileThatIsNoGifGivesNoFrame() throws Exception {
        File notGif = folder.newFile("not.gif");
        GifFrameSource source = new GifFrameSource(notGif.getPath(), 0);
        final List<Bitmap> frames = new ArrayList<>();
        source.setListener(new FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap, int width, int height) {
                frames.add(bitmap);
            }
        });
        // An empty file named .gif must neither throw nor deliver a frame.
        source.requestFrame(0);
        assertEquals(0, frames.size());
    }
}
