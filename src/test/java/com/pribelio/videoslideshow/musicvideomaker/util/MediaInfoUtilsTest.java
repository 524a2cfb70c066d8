/*
 * Tests MediaInfoUtils.getMediaInfo on images, videos and audio, covering its per-path cache and
 * the cases it reports as unsupported. Media are described to Robolectric shadows: registerVideo
 * writes a small file, registers a 1280 by 720 video track with the given mime, duration and
 * rotation with ShadowMediaExtractor, and adds an AVC decoder to ShadowMediaCodecList. A clip is
 * reported as supported only when its test case supplies a track, a long enough duration and a
 * matching decoder, as the failing cases in unsupportedFiles show.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaInfoUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A file on disk whose media tracks the platform extractor reports. */
    public static File registerVideo(File file, String mime, long durationUs, int rotation) throws Exception {
        // The bytes written are 64 zeros. The extractor shadow describes the track, so this
        // content is never parsed.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        MediaFormat video = MediaFormat.createVideoFormat(mime, 1280, 720);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        video.setInteger(MediaFormat.KEY_ROTATION, rotation);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), video, new byte[64]);
        // The decoder advertises video/avc up to 1920 by 1080 with the flexible YUV420 colour
        // format. It is added on each call, so a test that registers several clips adds it more
        // than once.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        return file;
    }

    @Test
    public void probesAPhoto() throws Exception {
        File photo = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaInfoUtils.MediaInfo info = MediaInfoUtils.getMediaInfo(photo, MediaInfoUtils.MediaType.IMAGE);
        assertTrue(info.isSupported);
        assertEquals(40, info.getSize().width);
        assertEquals(30, info.getSize().height);
    }

    @Test
    public void probesAVideoAndCachesTheAnswer() throws Exception {
        File clip = registerVideo(new File(folder.getRoot(), "clip.mp4"), "video/avc", 5_000_000L, 90);
        MediaInfoUtils.MediaInfo info = MediaInfoUtils.getMediaInfo(clip, MediaInfoUtils.MediaType.VIDEO);
        assertTrue(info.isSupported);
        assertEquals("video/avc", info.mimeType);
        assertEquals(5_000_000L, info.duration);
        assertEquals(1280, info.getSize().width);
        // The track's rotation of 90 is reported as orientation, while the display size below
        // stays 1280 by 720, unswapped.
        assertEquals(90, info.orientation);
        assertEquals(1280, info.DisplayWidth);
        assertEquals(720, info.DisplayHeight);
        assertTrue(MediaInfoUtils.isCached(clip.getAbsolutePath()));
        // assertSame requires the second call to return the cached object itself, not an equal new
        // one.
        assertSame(info, MediaInfoUtils.getMediaInfo(clip, MediaInfoUtils.MediaType.VIDEO));

        // A changed file is probed again.
        try (FileOutputStream out = new FileOutputStream(clip, true)) {
            // Appending one byte changes the file's length from 64 to 65, and the test expects
            // this to count as a changed file.
            out.write(1);
        }
        assertNotSame(info, MediaInfoUtils.getMediaInfo(clip, MediaInfoUtils.MediaType.VIDEO));
    }

    @Test
    public void probesAnAudioFileByItsSupportedTrack() throws Exception {
        File song = folder.newFile("song.m4a");
        // The first track has a mime no registered decoder handles, and the second is MP3, so the
        // expected MP3 result shows that an unsupported track is passed over. The decoder is
        // declared at 48000 Hz while the track is 44100 Hz, and the file is still expected to be
        // supported.
        MediaFormat unknown = MediaFormat.createAudioFormat("audio/x-unknown", 44100, 2);
        unknown.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        MediaFormat mp3 = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        mp3.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getAbsolutePath()), unknown, new byte[16]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getAbsolutePath()), mp3, new byte[16]);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 48000, 2)).build())
                .build());
        MediaInfoUtils.MediaInfo info = MediaInfoUtils.getMediaInfo(song, MediaInfoUtils.MediaType.AUDIO);
        assertTrue(info.isSupported);
        assertEquals("audio/mpeg", info.mimeType);
        assertEquals(3_000_000L, info.duration);
    }

    @Test
    public void unsupportedFiles() throws Exception {
        // newFile creates an empty file with no registered tracks.
        File noTrack = folder.newFile("notes.mp4");
        MediaInfoUtils.MediaInfo info = MediaInfoUtils.getMediaInfo(noTrack, MediaInfoUtils.MediaType.VIDEO);
        assertFalse(info.isSupported);
        assertEquals(5, info.failedCount);

        // 900_000 microseconds is 0.9 seconds. Everything else matches the 5-second clip that
        // passes above, so the short duration alone makes this clip unsupported.
        File shortClip = registerVideo(new File(folder.getRoot(), "short.mp4"), "video/avc", 900_000L, 0);
        assertFalse(MediaInfoUtils.getMediaInfo(shortClip, MediaInfoUtils.MediaType.VIDEO).isSupported);

        // Only an AVC video decoder is registered, so a VP9 track has no decoder.
        File noDecoder = registerVideo(new File(folder.getRoot(), "vp9.mkv"), "video/x-vnd.on2.vp9", 5_000_000L, 0);
        assertFalse(MediaInfoUtils.getMediaInfo(noDecoder, MediaInfoUtils.MediaType.VIDEO).isSupported);

        // This path is never created, and the check at 471 expects a failed probe of a missing
        // file to leave no cache entry.
        File missing = new File(folder.getRoot(), "gone.mp4");
        assertFalse(MediaInfoUtils.getMediaInfo(missing, MediaInfoUtils.MediaType.VIDEO).isSupported);
        assertFalse(MediaInfoUtils.isCached(missing.getAbsolutePath()));
    }
}
