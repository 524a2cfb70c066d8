/*
 * Runs ConvertWorker under Robolectric on a fake clip, then checks the status it ends in and the
 * file the shadow muxer writes. registerClip sets up three fakes before the worker starts: a track
 * for the shadow extractor, a decoder that passes samples through, and an H.264 encoder. run
 * starts the worker and blocks until the first onStateChanged callback. Each test then reads the
 * worker's finished flag, its status and the output file.
 */
package com.torletro.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConvertWorkerTest {
    /**
     * Each test gets a fresh folder, which holds both the fake clip and the worker's output.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copies the input buffer into the output buffer. The decoder therefore hands back each sample
     * as its frame, and the encoder writes each scaled frame as it came in.
     */
    private static final ShadowMediaCodec.CodecConfig.Codec COPY = new ShadowMediaCodec.CodecConfig.Codec() {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }
    };

    /** An 8x4 clip of three I420 frames; the decoder gives each sample back as its frame. */
    private String registerClip() throws Exception {
        File clip = folder.newFile("clip.mp4");
        // 48 bytes is one 8x4 I420 frame: a 32-byte Y plane, then 4x2 U and V planes of 8 bytes
        // each.
        byte[] frame = new byte[48];
        // Each plane gets its own value range (Y 0..31, U 100..107, V 200..207), so every output
        // byte can be traced to its source pixel.
        for (int i = 0; i < 32; i++) frame[i] = (byte) i;             // Y
        for (int i = 0; i < 8; i++) frame[32 + i] = (byte) (100 + i);  // U
        for (int i = 0; i < 8; i++) frame[40 + i] = (byte) (200 + i);  // V
        // Three frames, each encoded as 12 bytes, which is the I420 size of the 4x2 output (8 Y +
        // 2 U + 2 V).
        registerClip(clip.getAbsolutePath(), frame, 8, 4, 3, 12);
        return clip.getAbsolutePath();
    }

    /**
     * Registers a clip of frames copies of an I420 frame of width x height, ten a second, with a
     * decoder that gives each sample back as its frame and an H.264 encoder whose encoded frame
     * (of the output size) is encodedSize bytes.
     */
    public static void registerClip(String path, byte[] frame, int width, int height, int frames, int encodedSize) {
        // The track is the frame copied back to back, so sample i starts at byte i * frame.length.
        byte[] track = new byte[frames * frame.length];
        for (int i = 0; i < frames; i++) System.arraycopy(frame, 0, track, i * frame.length, frame.length);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frame.length);
        // Bit rate is the frame size in bits at ten frames a second; a 48-byte frame gives 48 * 8
        // * 10 = 3840.
        format.setInteger(MediaFormat.KEY_BIT_RATE, frame.length * 8 * 10);
        // Each frame lasts 100000 microseconds, so three frames make 300000.
        format.setLong(MediaFormat.KEY_DURATION, frames * 100000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, track);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(frame.length, frame.length, COPY));
        // The encoder advertises 1920x1080 and the planar YUV 4:2:0 colour format as its
        // capabilities.
        MediaFormat caps = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(caps).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        // The encoder's buffers are encodedSize bytes, so the copy into the output buffer must not
        // exceed that size.
        ShadowMediaCodec.addEncoder("OMX.test.avc.encoder", new ShadowMediaCodec.CodecConfig(encodedSize, encodedSize, COPY));
    }

    /**
     * Treats the first state change as the end of the run. If no callback comes within ten
     * seconds, the assertion fails.
     */
    private static ConvertWorker run(ConvertWorker worker) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        worker.listener = new ConvertWorker.Listener() {
            @Override
            public void onStateChanged(ConvertWorker w) {
                done.countDown();
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        worker.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return worker;
    }

    @Test
    public void scalesEveryFrameToTheOutputSize() throws Exception {
        ConvertWorker worker = new ConvertWorker();
        worker.inputPath = registerClip();
        worker.outputPath = new File(folder.getRoot(), "small.mp4").getPath();
        worker.setOutputSize(4, 2);
        run(worker);
        assertTrue(worker.finished);
        assertEquals(ConvertWorker.Status.STATUS_SUCCESS, worker.status);

        // Robolectric's muxer writes the encoded samples one after another.
        byte[] written = Files.readAllBytes(new File(worker.outputPath).toPath());
        // Three samples of 12 bytes, written back to back.
        assertEquals(3 * 12, written.length);
        // The third frame, at bytes 24..35, keeps every other pixel of every other row. Y comes
        // from source rows 0 and 2 (0,2,4,6 and 16,18,20,22), U gives 100 and 102, and V gives 200
        // and 202.
        byte[] expected = {0, 2, 4, 6, 16, 18, 20, 22, 100, 102, (byte) 200, (byte) 202};
        assertArrayEquals(expected, Arrays.copyOfRange(written, 24, 36));
    }

    @Test
    public void sizesPast1080pNeedThePremiumLicence() throws Exception {
        ConvertWorker worker = new ConvertWorker();
        worker.inputPath = registerClip();
        worker.outputPath = new File(folder.getRoot(), "uhd.mp4").getPath();
        worker.setOutputSize(3840, 2160);
        run(worker);
        // A 3840x2160 output ends with the licence error, and no output file is left behind.
        assertEquals(ConvertWorker.Status.STATUS_ERROR_INSUFFICIENT_LICENSE, worker.status);
        assertTrue(!new File(worker.outputPath).exists());
    }
}
