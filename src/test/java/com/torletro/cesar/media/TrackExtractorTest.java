/*
 * Checks TrackExtractor against tracks registered with Robolectric's shadow extractor. It picks
 * the video track by MIME prefix, reads it to the end with the bytes intact and no reads after the
 * end, and refuses a file that has no matching track.
 */
package com.torletro.cesar.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
public class TrackExtractorTest {
    private static final String PATH = "/sdcard/DCIM/clip.mp4";

    /**
     * Registers a 300-byte audio track and then the video track under one path, so the extractor
     * has to skip the audio to find "video/". Returns the video bytes for comparison.
     */
    private static byte[] register() {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        video.setInteger(MediaFormat.KEY_ROTATION, 90);
        byte[] videoData = new byte[2500];
        // Byte i holds i cast to a byte, so bytes that are missing, repeated or reordered show up
        // in the final comparison.
        for (int i = 0; i < videoData.length; i++) videoData[i] = (byte) i;
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), audio, new byte[300]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), video, videoData);
        return videoData;
    }

    @Test
    public void readsTheVideoTrackToItsEnd() {
        byte[] videoData = register();
        TrackExtractor extractor = new TrackExtractor(PATH, "video/");
        MediaFormat format = extractor.getFormat();
        assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
        // The display size comes from the extractor standing for the FFmpeg one.
        assertEquals(640, format.getInteger("display-width"));
        // The expected 3 samples follow from 2500 bytes read into a 1024-byte buffer: 1024 + 1024
        // + 452.
        assertEquals(360, format.getInteger("display-height"));

        extractor.start(0);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        int samples = 0;
        // Reads until a negative size. The clear after each write lets the next sample start at
        // the buffer's beginning.
        for (int size; (size = extractor.readSample(buffer)) >= 0; samples++) {
            read.write(buffer.array(), 0, size);
            buffer.clear();
        }
        assertEquals(3, samples);
        assertTrue(extractor.isEndOfTrack());
        // Reading past the end keeps returning -1 and does not throw.
        assertEquals(-1, extractor.readSample(buffer));
        // The pieces joined in reading order must equal the registered bytes exactly.
        assertEquals(ByteBuffer.wrap(videoData), ByteBuffer.wrap(read.toByteArray()));
        extractor.stop();
        // Once the extractor is stopped, a seek reports false.
        assertFalse(extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC));
    }

    @Test
    public void fileWithoutSuchTrackIsRefused() {
        register();
        try {
            new TrackExtractor(PATH, "text/");
            fail();
        } catch (InvalidParameterException expected) {
            // The error message must name the file's path.
            assertTrue(expected.getMessage().contains(PATH));
        }
    }
}
