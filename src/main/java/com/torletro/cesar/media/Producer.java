package com.torletro.cesar.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.page.produce.VideoProfile;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.torletro.cesar.exception.EncoderException;
import com.torletro.cesar.glrender.EncoderRenderer;
import com.torletro.cesar.model.Movie;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.model.TrackSplitter;
import com.torletro.cesar.renderengine.MediaRenderer;
import com.torletro.cesar.renderengine.RenderEngine;
import com.torletro.cesar.renderengine.RenderErrorReporter;
import com.torletro.cesar.renderengine.audio.AudioBuffer;
import com.torletro.cesar.renderengine.audio.AudioRenderer;
import com.torletro.cesar.renderengine.audio.RenderConfig;
import com.torletro.util.Size;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Produces a project into an MP4 file: each frame of its main movie at n / fps, drawn by a render
 * engine into the video encoder's input surface, and its sound, mixed by an AudioRenderer with no
 * player, into the audio encoder, both written by MuxerWriter. It works on a thread of its own, a
 * step a message: what 1 prepares or draws the next frame, what 2 stops the production and
 * releases what it holds. The ProducerListener is told on the main thread.
 */
public class Producer {
    private static final String TAG = Producer.class.getSimpleName();

    public interface ProducerListener {
        void onStart();

        void onPrepared();

        /** The percentage of the frames produced. */
        void onProgress(int percent);

        void onComplete();

        void onError(RenderErrorReporter.RenderError error);
    }

    /** Told on the producer's thread, besides the ProducerListener. */
    public interface ProgressListener {
        void onProgress(int progress);

        void onStart();

        void onComplete();

        void onPreparing(int progress);
    }

    /** False while a production runs. */
    public volatile boolean finished = true;
    /** Set by cancel until the next start: the listener hears nothing more of the production. */
    private volatile boolean cancelled;
    public final Handler handler;
    public ProgressListener progressListener;

    private final HandlerThread thread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

    private ProjectEditor timeline;
    private VideoProfile profile;
    private int fps;
    private int bitRate;
    private boolean useLargeFile;
    private File outputFile;
    private ProducerListener listener;

    private RenderEngine engine;
    private volatile AudioRenderer audio;
    private MuxerWriter writer;
    private long durationUs;
    private int frameCount;
    private int frame;
    private int percent;
    private long audioUs;
    private boolean audioEnded;
    private volatile RenderErrorReporter.RenderError error;

    /** The errors that the engine's parts report while a production runs end it. */
    private final RenderErrorReporter.ErrorListener errorListener = new RenderErrorReporter.ErrorListener() {
        @Override
        public void onError(RenderErrorReporter.RenderError reported) {
            if (error == null) {
                error = reported;
            }
            AudioRenderer sound = audio;
            if (sound != null) {
                // a wait for its buffers ends
                sound.stop();
            }
        }
    };

    public Producer() {
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    step();
                } else if (message.what == 2) {
                    stop(true);
                }
            }
        };
    }

    /**
     * Produces the project's main movie into outputFile: frames of profile's width by display
     * height at fps, bitRate bits a second, sound at the profile's sample rate and channels. The
     * frames are drawn at the output size (proxySize, the editor's canvas, is not drawn at), and
     * the platform's encoder serves whatever the device encodes (needsExtraEncoder). A file of 4
     * GiB or more (useLargeFile) asks for the software muxer.
     */
    public void start(final ProjectEditor timeline, final VideoProfile profile, final int fps, final int bitRate,
                      Size proxySize, boolean needsExtraEncoder, final boolean useLargeFile, final File outputFile,
                      final ProducerListener listener) {
        finished = false;
        cancelled = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Producer.this.timeline = timeline;
                Producer.this.profile = profile;
                Producer.this.fps = fps;
                Producer.this.bitRate = bitRate;
                Producer.this.useLargeFile = useLargeFile;
                Producer.this.outputFile = outputFile;
                Producer.this.listener = listener;
                finished = false;
                error = null;
                frame = 0;
                percent = -1;
                audioUs = 0;
                audioEnded = false;
                RenderErrorReporter.addListener(errorListener);
                if (progressListener != null) {
                    progressListener.onStart();
                }
                tell(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }
        });
        handler.sendEmptyMessage(1);
    }

    /** Stops the production; no listener is told. */
    public void cancel() {
        cancelled = true;
        handler.removeMessages(1);
        handler.sendEmptyMessage(2);
    }

    /** Stops the production and ends the producer's thread. */
    public void release() {
        cancel();
        thread.quitSafely();
    }

    private void step() {
        if (finished) {
            return;
        }
        try {
            if (writer == null) {
                prepare();
            } else if (frame < frameCount) {
                drawFrame(frame++);
            } else {
                complete();
                return;
            }
        } catch (EncoderException e) {
            errorListener.onError(createError(RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_NO_ENCODER, e));
        } catch (RuntimeException e) {
            String message = String.valueOf(e.getMessage()) + e.getCause();
            errorListener.onError(createError(message.contains("ENOSPC") || message.contains("No space")
                    ? RenderErrorReporter.RenderErrorCode.STORAGE_FULL : RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_IO, e));
        }
        if (error != null) {
            fail(error);
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    private static RenderErrorReporter.RenderError createError(RenderErrorReporter.RenderErrorCode code, Exception e) {
        RenderErrorReporter.RenderError error = RenderErrorReporter.createError(code,
                RenderErrorReporter.ErrorContext.EXTRA_NONE, e.getMessage(), e);
        error.mediaInfo = e.getMessage();
        return error;
    }

    private void prepare() {
        Movie movie = timeline.buildMainTimeline();
        List<List<Segment>> tracks = TrackSplitter.splitTracks(Arrays.asList(movie.videoStream, movie.audioStream));
        durationUs = timeline.getDuration();
        frameCount = (int) ((durationUs * fps + 999999L) / 1000000L);
        ProductionFormat format = new ProductionFormat(profile.getWidth(), profile.getDisplayHeight(), fps, bitRate,
                profile.getAudioSampleRate(), profile.getAudioChannels(), null, true);
        Log.i(TAG, "prepare: " + format + ", " + frameCount + " frames into " + outputFile);
        MediaFormat video = MediaFormat.createVideoFormat(format.videoMime, format.width, format.height);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        video.setInteger(MediaFormat.KEY_BIT_RATE, format.videoBitrate);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, format.frameRate);
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaFormat sound = MediaFormat.createAudioFormat(format.audioMime, format.sampleRate, format.channelCount);
        sound.setInteger(MediaFormat.KEY_BIT_RATE, format.audioBitrate);
        sound.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        writer = new MuxerWriter(outputFile.getPath(), video, false, sound, useLargeFile);
        EncoderRenderer renderer = new EncoderRenderer(writer.videoCodec.getInputSurface());
        writer.videoCodec.start();
        writer.audioCodec.start();

        engine = new RenderEngine(App.getContext(), false, false);
        engine.load(movie, tracks.get(0), tracks.get(1));
        engine.setRenderer(renderer);
        engine.setSize(format.width, format.height);
        audio = new AudioRenderer(new RenderConfig(format.sampleRate, format.channelCount, 2), new MediaRenderer(false));
        audio.setSegments(tracks.get(1), durationUs);
        audio.start();

        if (progressListener != null) {
            progressListener.onPreparing(100);
        }
        tell(new Runnable() {
            @Override
            public void run() {
                listener.onPrepared();
            }
        });
    }

    private void drawFrame(int index) {
        long frameUs = 1000000L / fps;
        long timeUs = index * 1000000L / fps;
        engine.renderFrame(timeUs, frameUs, true);
        writer.drain(0, 0, false);
        writeAudio(Math.min(timeUs + frameUs, durationUs));
        final int produced = (index + 1) * 100 / frameCount;
        if (produced != percent) {
            percent = produced;
            if (progressListener != null) {
                progressListener.onProgress(produced);
            }
            tell(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(produced);
                }
            });
        }
    }

    /**
     * Writes the mixed sound up to the time; the buffers past the end of the movie are dropped,
     * and the end of the mix ends the audio track.
     */
    private void writeAudio(long untilUs) {
        int bytesPerSecond = profile.getAudioSampleRate() * profile.getAudioChannels() * 2;
        while (!audioEnded && audioUs < untilUs) {
            AudioBuffer buffer = audio.takeBuffer();
            if (buffer == null || buffer.data == null) {
                audioEnded = true;
                writer.writeAudio(null, 0, audioInfo);
            } else if (buffer.presentationTimeUs < durationUs) {
                audioInfo.set(0, buffer.capacity, buffer.presentationTimeUs, 0);
                writer.writeAudio(buffer.data.array(), buffer.data.arrayOffset(), audioInfo);
                audioUs = buffer.presentationTimeUs + buffer.capacity * 1000000L / bytesPerSecond;
            }
        }
        writer.drain(0, 0, false);
    }

    /**
     * Ends both tracks, drains the encoders into the file and closes it.
     */
    private void complete() {
        writeAudio(Long.MAX_VALUE);
        long deadlineNs = System.nanoTime() + engine.timeoutUs * 1000L;
        while (writer.drain(0, 0, true)) {
            if (System.nanoTime() > deadlineNs) {
                throw new IllegalStateException("The encoders did not end their streams");
            }
        }
        writer.muxer.stop();
        stop(false);
        if (progressListener != null) {
            progressListener.onComplete();
        }
        tell(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        });
    }

    private void fail(final RenderErrorReporter.RenderError failure) {
        stop(true);
        tell(new Runnable() {
            @Override
            public void run() {
                listener.onError(failure);
            }
        });
    }

    /**
     * Tells the listener of an event on the main thread, unless the production is cancelled by
     * then (its events already on their way are dropped).
     */
    private void tell(final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    event.run();
                }
            }
        });
    }

    /**
     * Releases what the production holds; a production that did not end leaves no file.
     */
    private void stop(boolean abort) {
        RenderErrorReporter.removeListener(errorListener);
        if (audio != null) {
            audio.stop();
            audio = null;
        }
        if (engine != null) {
            engine.dispose();
            engine = null;
        }
        if (writer != null) {
            writer.muxer.release();
            writer.release();
            writer = null;
            if (abort) {
                outputFile.delete();
            }
        }
        finished = true;
    }
}
