package com.torletro.cesar.renderengine;

import android.content.Context;
import android.util.Log;

import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.glrender.GLRenderer;
import com.torletro.cesar.model.Movie;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.renderengine.audio.AudioRenderThread;
import com.torletro.cesar.renderengine.audio.AudioRenderer;
import com.torletro.cesar.renderengine.audio.RenderConfig;

import java.util.Collections;
import java.util.List;

/**
 * Draws a movie on a GL renderer: the frame at a time is the video Segment of the split movie that
 * holds it, whose render graph TimelineRenderer builds once per segment on the textures of
 * MediaRenderer. Once started, its clock thread plays the movie, its sound through AudioRenderer,
 * and tells the callback what happens: 1 the playback starts, 2 it reaches the end of the movie
 * (and stops there), 4 a seek has landed (its frame is drawn), 5 a frame of the playback is drawn,
 * 6 an error. A producer draws its frames itself through renderFrame, with no clock.
 */
public class RenderEngine {
    private static final String TAG = RenderEngine.class.getSimpleName();
    /** Frame interval of the playback. */
    private static final long FRAME_US = 33333L;
    /** The sound of the playback is what AudioRenderThread plays: 48 kHz stereo 16-bit. */
    private static final int SAMPLE_RATE = 48000;

    public interface RenderCallback {
        boolean onEvent(Movie movie, int event);
    }

    public enum RenderStatus {
        RENDER_STATUS_PLAY,
        RENDER_STATUS_SEEK,
        RENDER_STATUS_PAUSE,
    }

    public RenderCallback callback;
    /** The longest wait for a frame to be drawn. */
    public long timeoutUs = 2000000L;
    /** True from start until dispose: the clock thread runs. */
    public volatile boolean running;

    /** The cuts drawn. */
    public final MediaRenderer media;
    private final TimelineRenderer timeline = new TimelineRenderer();
    private final boolean debug;

    /** Guards the clock and the requests to its thread. */
    private final Object lock = new Object();
    /** Guards what renderFrame draws with. */
    private final Object renderLock = new Object();
    private final Object frameLock = new Object();
    private long framesDrawn;

    private volatile GLRenderer renderer;
    private Movie movie = Movie.EMPTY;
    private List<Segment> videoSegments = Collections.emptyList();
    private List<Segment> audioSegments = Collections.emptyList();
    private volatile long durationUs;
    private volatile long positionUs;
    private Segment shownSegment;
    private List<GLRenderObj> graph = Collections.emptyList();

    private boolean autoPlay;
    private boolean playing;
    private long clockStartNs;
    private long clockStartUs;
    private long seekUs = -1;
    private boolean seekExact;
    private boolean redraw;
    private boolean disposed;
    private Thread thread;
    private AudioRenderer audio;

    private final GLRenderer.RenderListener frameListener = new GLRenderer.RenderListener() {
        @Override
        public void onRendered() {
        }

        @Override
        public void onFrameRendered(int width, int height, long presentationTime) {
            synchronized (frameLock) {
                framesDrawn++;
                frameLock.notifyAll();
            }
        }

        @Override
        public void onCostTime(long costTime) {
        }
    };

    private final RenderErrorReporter.ErrorListener errorListener = new RenderErrorReporter.ErrorListener() {
        @Override
        public void onError(RenderErrorReporter.RenderError error) {
            send(6);
        }
    };

    public RenderEngine(Context context, boolean debug) {
        this(context, debug, true);
    }

    /**
     * @param previewMode the cuts are decoded for a playback; else for a production, which waits
     *                    for each frame of a video
     */
    public RenderEngine(Context context, boolean debug, boolean previewMode) {
        this.debug = debug;
        this.media = new MediaRenderer(previewMode);
    }

    /**
     * Draws from now on with the renderer, which it starts; a renderer given before is ended.
     */
    public final void setRenderer(GLRenderer renderer) {
        synchronized (renderLock) {
            releaseRenderer();
            renderer.listener = frameListener;
            renderer.start();
            this.renderer = renderer;
        }
        requestRedraw();
    }

    /**
     * The size of the window drawn on, which the render graph is built for.
     */
    public final void setSize(int width, int height) {
        synchronized (renderLock) {
            timeline.setSize(width, height);
            if (renderer != null) {
                renderer.setConfigSize(width, height);
            }
            shownSegment = null;
        }
        requestRedraw();
    }

    /**
     * The movie to draw and play from 0, split into its video and audio segments; the playback
     * goes on by itself when auto play is set.
     */
    public final void load(Movie movie, List<Segment> videoSegments, List<Segment> audioSegments) {
        long duration = videoSegments.isEmpty() ? 0 : videoSegments.get(videoSegments.size() - 1).endTime;
        if (!audioSegments.isEmpty()) {
            duration = Math.max(duration, audioSegments.get(audioSegments.size() - 1).endTime);
        }
        synchronized (renderLock) {
            this.movie = movie;
            this.videoSegments = videoSegments;
            this.audioSegments = audioSegments;
            this.durationUs = duration;
            shownSegment = null;
        }
        AudioRenderer sound;
        boolean play;
        synchronized (lock) {
            sound = audio;
            positionUs = 0;
            playing = autoPlay;
            play = playing;
            clockStartNs = System.nanoTime();
            clockStartUs = 0;
            redraw = true;
            lock.notifyAll();
        }
        if (sound != null) {
            sound.setSegments(audioSegments, duration);
            sound.seekTo(0);
            if (play) {
                sound.resume();
            } else {
                sound.pause();
            }
        }
    }

    public final void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Starts the clock thread and the sound (AudioRenderer on its AudioRenderThread); once only.
     */
    public final void start() {
        synchronized (lock) {
            if (thread != null || disposed) {
                return;
            }
            audio = new AudioRenderer(new RenderConfig(SAMPLE_RATE, 2, 2), new MediaRenderer(true));
            audio.player = new AudioRenderThread(audio.new BufferSource());
            audio.player.start();
            audio.setSegments(audioSegments, durationUs);
            audio.start();
            RenderErrorReporter.addListener(errorListener);
            running = true;
            thread = new Thread(clock, TAG);
            thread.start();
        }
    }

    /**
     * Play goes on from where the movie stands, a seek goes to timeUs (to its exact frame when
     * force is set, else to the sync frame near it), pause stops the clock.
     */
    public final void setStatus(RenderStatus status, long timeUs, boolean force) {
        boolean started = false;
        AudioRenderer sound;
        synchronized (lock) {
            sound = audio;
            switch (status) {
                case RENDER_STATUS_PLAY:
                    if (!playing) {
                        playing = true;
                        started = true;
                        clockStartNs = System.nanoTime();
                        clockStartUs = seekUs >= 0 ? seekUs : positionUs;
                    }
                    break;
                case RENDER_STATUS_SEEK:
                    seekUs = Math.max(0, Math.min(timeUs, durationUs));
                    seekExact = force;
                    clockStartNs = System.nanoTime();
                    clockStartUs = seekUs;
                    break;
                case RENDER_STATUS_PAUSE:
                    if (playing) {
                        positionUs = Math.min(durationUs, clockStartUs + (System.nanoTime() - clockStartNs) / 1000L);
                    }
                    playing = false;
                    break;
            }
            timeUs = clockStartUs;
            lock.notifyAll();
        }
        if (sound != null) {
            switch (status) {
                case RENDER_STATUS_PLAY:
                    sound.resume();
                    break;
                case RENDER_STATUS_SEEK:
                    sound.seekTo(timeUs);
                    break;
                case RENDER_STATUS_PAUSE:
                    sound.pause();
                    break;
            }
        }
        if (started) {
            send(1);
        }
    }

    public final boolean isRendering() {
        synchronized (lock) {
            return running && playing;
        }
    }

    public final long getPosition() {
        return positionUs;
    }

    public final long getDuration() {
        return durationUs;
    }

    /**
     * Ends the clock, the sound, the decoders and the renderer.
     */
    public final void dispose() {
        Thread clockThread;
        synchronized (lock) {
            disposed = true;
            running = false;
            playing = false;
            clockThread = thread;
            lock.notifyAll();
        }
        RenderErrorReporter.removeListener(errorListener);
        if (clockThread != null && clockThread != Thread.currentThread()) {
            try {
                clockThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (audio != null) {
            audio.stop();
        }
        synchronized (renderLock) {
            releaseRenderer();
        }
    }

    /**
     * Draws the frame at timeUs on the renderer and waits until it is drawn: the cuts of the
     * segment that holds it, each video at its frame for the time, shown until durationUs later
     * (or the sync frame near it unless exact).
     */
    public final void renderFrame(long timeUs, long durationUs, boolean exact) {
        synchronized (renderLock) {
            GLRenderer gl = renderer;
            if (gl == null) {
                return;
            }
            Segment segment = segmentAt(timeUs);
            if (segment != shownSegment) {
                showSegment(gl, segment);
            }
            media.requestFrames(timeUs, durationUs, !exact);
            gl.prepareRenderObjs(graph, timeUs);
            gl.setPresentationTime(timeUs);
            synchronized (frameLock) {
                long drawn = framesDrawn;
                gl.requestRender();
                long deadlineNs = System.nanoTime() + timeoutUs * 1000L;
                try {
                    while (framesDrawn == drawn && gl.isAlive()) {
                        long leftMs = (deadlineNs - System.nanoTime()) / 1000000L;
                        if (leftMs <= 0) {
                            RenderErrorReporter.report(RenderErrorReporter.createError(
                                    RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_OPEN_GL,
                                    RenderErrorReporter.ErrorContext.EXTRA_NONE, "No frame drawn at " + timeUs, null));
                            break;
                        }
                        frameLock.wait(leftMs);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * The segment that holds the time; the last one from its start on, so that the end of the
     * movie shows its last frame.
     */
    private Segment segmentAt(long timeUs) {
        for (Segment segment : videoSegments) {
            if (timeUs < segment.endTime) {
                return segment;
            }
        }
        return videoSegments.isEmpty() ? null : videoSegments.get(videoSegments.size() - 1);
    }

    /**
     * The composition takes the segment's cuts and the renderer its graph, in place of the one
     * shown before.
     */
    private void showSegment(GLRenderer gl, Segment segment) {
        List<GLRenderObj> shown = graph;
        if (segment != null) {
            if (debug) {
                Log.d(TAG, "showSegment: " + segment.describe());
            }
            media.addSegment(segment, gl);
            graph = timeline.buildRenderers(segment, media, gl);
            gl.renderList(graph, false);
        } else {
            graph = Collections.emptyList();
        }
        gl.setRenderObjs(graph);
        if (!shown.isEmpty()) {
            gl.releaseRenderObjs(shown);
        }
        shownSegment = segment;
    }

    private void releaseRenderer() {
        GLRenderer gl = renderer;
        if (gl == null) {
            return;
        }
        media.stop();
        if (gl.isAlive()) {
            // the textures' release, queued by stop, runs before the renderer ends
            gl.post(new Runnable() {
                @Override
                public void run() {
                }
            }, false);
        }
        gl.interrupt();
        try {
            gl.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        renderer = null;
        shownSegment = null;
        graph = Collections.emptyList();
    }

    private void requestRedraw() {
        synchronized (lock) {
            redraw = true;
            lock.notifyAll();
        }
    }

    private void send(int event) {
        RenderCallback target = callback;
        if (target != null) {
            target.onEvent(movie, event);
        }
    }

    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    long seek;
                    boolean exact;
                    boolean draw;
                    long timeUs = -1;
                    synchronized (lock) {
                        while (!disposed && (renderer == null || (seekUs < 0 && !redraw && !playing))) {
                            lock.wait();
                        }
                        if (disposed) {
                            return;
                        }
                        seek = seekUs;
                        exact = seekExact;
                        draw = redraw;
                        seekUs = -1;
                        redraw = false;
                        if (playing) {
                            timeUs = clockStartUs + (System.nanoTime() - clockStartNs) / 1000L;
                        }
                    }
                    if (seek >= 0) {
                        positionUs = seek;
                        renderFrame(seek, FRAME_US, exact);
                        send(4);
                    } else if (timeUs >= durationUs) {
                        synchronized (lock) {
                            playing = false;
                        }
                        positionUs = durationUs;
                        if (audio != null) {
                            audio.pause();
                        }
                        send(2);
                    } else if (timeUs >= 0) {
                        renderFrame(timeUs, FRAME_US, true);
                        positionUs = timeUs;
                        send(5);
                        synchronized (lock) {
                            long waitMs = (timeUs + FRAME_US - clockStartUs) / 1000L - (System.nanoTime() - clockStartNs) / 1000000L;
                            if (waitMs > 0 && playing && seekUs < 0 && !disposed) {
                                lock.wait(waitMs);
                            }
                        }
                    } else if (draw) {
                        renderFrame(positionUs, FRAME_US, true);
                    }
                }
            } catch (InterruptedException e) {
                // ended
            }
        }
    };
}
