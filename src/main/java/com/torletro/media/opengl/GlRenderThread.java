/*
 * Drives a render surface and an EGL helper on a HandlerThread through integer message codes. Code
 * 1 attaches the helper to the surface and sizes it; code 2 releases both and quits the thread;
 * code 3 prepares the helper and sets up the surface. handler, thread, eglHelper and surface are
 * assigned outside this class and must be set before messages arrive. post queues work without
 * waiting, while runSync blocks until the task finishes and shuts the thread down if it fails.
 */
package com.torletro.media.opengl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public final class GlRenderThread implements RenderExecutor {

    /**
     * When run, does the same prepare-then-setup steps as message 3.
     */
    private final Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            eglHelper.prepare();
            surface.setup();
        }
    };

    BaseRenderSurface surface;

    public Handler handler;

    public final RenderMessageHandler callback = new RenderMessageHandler();

    public HandlerThread thread;

    public EglHelper eglHelper;

    @Override
    public void requestRelease() {
        // Zero delay still queues the message behind messages that are already waiting.
        handler.sendEmptyMessageDelayed(3, 0);
    }

    @Override
    public void post(final Runnable runnable) {
        // After shutdown clears the handler, posts are dropped silently.
        if (null != handler)
            handler.post(runnable);
    }

    /**
     * Runs the task on the render thread and waits for it to finish.
     * On failure the thread is shut down and the task's exception is rethrown.
     */
    public void runSync(final Runnable task) {
        try {
            // The FutureTask lets the caller wait on get() and receive, wrapped in
            // ExecutionException, any exception thrown on the render thread.
            Callable<Object> callable = Executors.callable(task);
            FutureTask<Object> future = new FutureTask<Object>(callable);
            if (null == handler || !handler.post(future))
                throw new IllegalStateException("Render thread is not running");
            // Must not be called on the render thread, since the posted task could then never run.
            future.get();
        } catch (Throwable throwable) {
            shutdown();
            // Unwrapping gives the caller the task's own exception, rethrown unchecked.
            throw sneakyThrow(throwable instanceof ExecutionException?throwable.getCause():throwable);
        }
    }

    public void shutdown() {
        if (null == thread) return;

        if (null != handler) {
            // Message 2 lets the render thread release GL resources before quitting itself.
            handler.sendEmptyMessage(2);
        } else {
            thread.quit();
        }
        try {
            // Clearing the handler after join makes later post calls no-ops.
            thread.join();
            thread = null;
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        handler = null;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions pass through without being declared.
        throw (T) thrown;
    }

    public final class RenderMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(final Message msg) {
            boolean isHandled = true;

            switch (msg.what) {
                case 1:
                    GlRenderThread _this = GlRenderThread.this;
                    _this.eglHelper.attach(_this.surface);
                    _this.eglHelper.setSize(_this.surface.getWidth(), _this.surface.getHeight());
                    break;
                case 2:
                    _this = GlRenderThread.this;
                    if (null != _this.handler) {
                        // The surface check stops a second message 2 from releasing twice.
                        if (null != _this.surface) {
                            _this.eglHelper.release();
                            _this.surface.release();
                            _this.surface = null;
                        }
                        _this.thread.quit();
                    }
                    break;
                case 3:
                    GlRenderThread.this.eglHelper.prepare();
                    GlRenderThread.this.surface.setup();
                    break;
                default:
                    isHandled = false;
                    break;
            }

            return isHandled;
        }
    }
}
