/*
 * Encodes video and audio into an MP4 through MuxerWriter under Robolectric. addEncoder registers
 * encoders in Robolectric's codec list so the writer can find one for each format. The first test
 * feeds five surface frames and three audio buffers, drains until end of stream and checks the
 * file size. The second expects an EncoderException when no encoder matches.
 */
package com.torletro.cesar.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.torletro.cesar.exception.EncoderException;
import com.torletro.media.MediaCodecCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MuxerWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static MediaFormat videoFormat() {
        // A 320x240 AVC format fed from a surface at 1 Mbit/s, 30 fps and a sync frame every
        // second.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    public static void addEncoder(String name, MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            // Video encoders advertise the surface colour format, which matches KEY_COLOR_FORMAT
            // in videoFormat.
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(true).setCapabilities(caps.build()).build());
    }

    @Test
    public void encodesSurfaceFramesAndAudioIntoTheFile() throws Exception {
        MediaFormat video = videoFormat();
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        addEncoder("OMX.test.avc.encoder", video);
        addEncoder("OMX.test.aac.encoder", audio);
        File out = new File(folder.getRoot(), "movie.mp4");

        MuxerWriter writer = new MuxerWriter(out.getPath(), video, false, audio, false);
        Surface surface = writer.videoCodec.getInputSurface();
        assertNotNull(surface);
        // The test starts both codecs itself before any frame or sample is written.
        writer.videoCodec.start();
        writer.audioCodec.start();

        for (int i = 0; i < 5; i++) {
            // The renderer has drawn frame i into the encoder's surface.
            MediaCodecCompat.SurfaceInputSource.onFrameRendered(surface, i * 33333L);
            writer.drain(0, 0, false);
        }
        byte[] pcm = new byte[1920];   // 10 ms of 48 kHz stereo
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 3; i++) {
            // Three buffers stamped 0, 10 and 20 ms.
            info.set(0, pcm.length, i * 10000L, 0);
            writer.writeAudio(pcm, 0, info);
        }
        writer.writeAudio(null, 0, info);
        int rounds = 0;
        // Keeps draining with the end flag set until drain returns false; more than 1000 rounds
        // fails the test instead of hanging.
        while (writer.drain(0, 0, true)) {
            if (++rounds > 1000) fail("no end of stream");
        }
        writer.muxer.stop();
        writer.muxer.release();
        writer.release();

        // Robolectric's muxer writes the samples one after another: 8 bytes a video frame.
        assertEquals(5 * 8 + 3 * 1920, out.length());
    }

    @Test
    public void noEncoderForTheFormat() {
        try {
            // This test registers no encoder, so the constructor has to throw.
            new MuxerWriter(new File(folder.getRoot(), "x.mp4").getPath(), videoFormat(), false, null, false);
            fail();
        } catch (EncoderException expected) {
            // The message has to name the MIME type that found no encoder.
            assertEquals(true, expected.getMessage().contains("video/avc"));
        }
    }
}
