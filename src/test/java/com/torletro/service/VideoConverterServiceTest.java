/*
 * Tests VideoConverterService through its binder, as a client would use it. registerService makes
 * bind requests for the service class reach an instance set up by Robolectric, and bind pumps the
 * main looper until the connection arrives. A Result callback records the outcome path or error
 * code and can hold each progress report on a latch. The tests check that a request writes the
 * scaled file into the output folder with the prefix, that a repeat request returns that file
 * without rewriting it, and that cancel ends a held request with an error and no output file.
 */
package com.torletro.service;

import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torletro.service.util.ConvertParams;
import com.torletro.transcode.ConvertWorkerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Makes the service the one a bindService of its class reaches. */
    public static void registerService() {
        Application app = RuntimeEnvironment.getApplication();
        // Maps the component to the binder that onBind(null) returns on a service built by
        // Robolectric.setupService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoConverterService.class),
                Robolectric.setupService(VideoConverterService.class).onBind(null));
    }

    /** Binds the service as a client does. */
    private static ConverterAidl bind() throws Exception {
        registerService();
        final AtomicReference<ConverterAidl> converter = new AtomicReference<>();
        Context app = RuntimeEnvironment.getApplication();
        // onServiceConnected arrives through the main looper, which is why await pumps it.
        app.bindService(new Intent(app, VideoConverterService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                converter.set(ConverterAidl.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        await(() -> converter.get() != null);
        return converter.get();
    }

    /** Hears one request out; its progress reports wait for the release latch. */
    private static final class Result extends ConvertCallback.Stub {
        /**
         * started opens on the first progress report, release holds every report, and done opens
         * on completion or error.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release;
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written by the callbacks and read by the test once done has opened.
         */
        volatile String path;
        volatile int error;

        Result(CountDownLatch release) {
            this.release = release;
        }

        @Override
        public void onProgress(int progress) {
            started.countDown();
            try {
                // Holds the report until release opens; a latch of zero passes at once.
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onComplete(String path) {
            this.path = path;
            done.countDown();
        }

        @Override
        public void onError(int code) {
            error = code;
            done.countDown();
        }
    }

    private ConvertParams params(String input) {
        ConvertParams params = new ConvertParams();
        params.inputPath = input;
        params.longEdge = 8;
        // Output goes to out/ under the temporary folder, named small_ plus the input's file name.
        params.outputFolder = new File(folder.getRoot(), "out").getPath();
        params.outputPrefix = "small_";
        return params;
    }

    private static Result run(ConverterAidl converter, ConvertParams params) throws Exception {
        // A zero latch, so progress reports never block.
        Result result = new Result(new CountDownLatch(0));
        converter.convert(params, result);
        await(() -> result.done.getCount() == 0);
        return result;
    }

    @Test
    public void convertWritesTheScaledFileAndTheSameRequestReusesIt() throws Exception {
        // 32x16 frames: the short edge scaled to 8 gives 16x8 frames, 192 bytes each
        String clip = folder.newFile("clip.mp4").getPath();
        ConvertWorkerTest.registerClip(clip, new byte[768], 32, 16, 3, 192);
        ConverterAidl converter = bind();
        Result first = run(converter, params(clip));
        File out = new File(first.path);
        assertEquals(new File(folder.getRoot(), "out/small_clip.mp4"), out);
        // 3 frames × 192 bytes = 576 bytes.
        assertEquals(3 * 192, out.length());

        // Backdates the file so a rewrite by the second request would change its time.
        out.setLastModified(1000L);
        Result again = run(converter, params(clip));
        assertEquals(first.path, again.path);
        assertEquals(1000L, out.lastModified());
    }

    @Test
    public void cancelEndsTheRequestWithItsCode() throws Exception {
        String clip = folder.newFile("clip.mp4").getPath();
        // 30 frames instead of 3, so the work is still running when its progress report is held.
        ConvertWorkerTest.registerClip(clip, new byte[768], 32, 16, 30, 192);
        ConverterAidl converter = bind();
        CountDownLatch release = new CountDownLatch(1);
        Result result = new Result(release);
        converter.convert(params(clip), result);
        // Waits up to 10 s for the first report, which then blocks the worker.
        assertTrue(result.started.await(10, TimeUnit.SECONDS));
        // the worker, held in its progress report, is stopped by the task's cancel (on the main
        // thread)
        converter.cancel();
        await(() -> result.done.getCount() == 0);
        // The request ends through onError with code 41218, and the partial output is gone.
        assertEquals(41218, result.error);
        assertTrue(!new File(folder.getRoot(), "out/small_clip.mp4").exists());
    }
}
