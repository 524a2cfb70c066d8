/*
 * Produces fixed 30 ms PCM buffers for a player. A dedicated audio-priority thread walks a list of
 * timeline segments, pulls decoded samples for each plain audio cut through a MediaRenderer, and
 * mixes them with AudMixer into a bounded queue. Decoded samples and format changes arrive through
 * a sample listener that matches them to per-cut track renderers, while the loop drives each cut's
 * decoder. Callers hand in a timeline with setSegments, move with seekTo, and drain the queue with
 * takeBuffer or BufferSource; both sides hand off through flags under playLock. The producer stops
 * at 20 queued buffers and wakes a consumer once more than 10 are queued, while notifyLock parks
 * the loop until the player or a caller lets it go on.
 */
package com.torletro.cesar.renderengine.audio;

import android.media.MediaFormat;
import android.os.Process;

import com.torletro.audio.AudMixer;
import com.torletro.cesar.effect.FadeRange;
import com.torletro.cesar.effect.FadeSettings;
import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.model.MediaAudio;
import com.torletro.cesar.model.MediaItem2;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.model.SegmentCut;
import com.torletro.cesar.model.SegmentEffectItem;
import com.torletro.cesar.model.SegmentItem;
import com.torletro.cesar.model.TransitionCut;
import com.torletro.cesar.param.FrameTexture;
import com.torletro.cesar.renderengine.MediaRenderer;
import com.torletro.cesar.renderengine.RenderErrorReporter;
import com.torletro.cesar.source.DataSource;
import com.torletro.cesar.source.DecoderSource;
import com.torletro.cesar.timeline.TimeMap;
import com.torletro.cesar.timeline.TimelineUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 Mixes the audio cuts of the timeline segments into a queue of buffers for playback.
 */
public class AudioRenderer {
    /**
     * Used as the name of the render thread.
     */
    private static final String TAG = AudioRenderer.class.getSimpleName();

    /**
     * Length of each produced buffer, the step added to the playback clock per buffer, and the
     * slack allowed past timeBaseUs before the loop arms its wait.
     */
    private static final long SAMPLE_INTERVAL_US = 30000L; // in micro-second
    /**
     * Queue size at which the render loop waits on playLock for a consumer to take a buffer.
     */
    private static final int BUFFER_COUNT_MAX = 20;
    /**
     * The loop marks data ready and wakes a consumer only once more than this many buffers are
     * queued, so playback starts with some lead.
     */
    private static final int BUFFER_COUNT_NOTIFY = 10;

    /**
     * start() returns early while this is set; stop() clears it.
     */
    private Thread thread = null;
    private final Object playLock = new Object(); // for player

    /**
     * Queried for playback position and state, and repositioned after a new timeline or seek while
     * paused; most uses check it for null first.
     */
    public AudioRenderThread player = null;
    /**
     * Hand-off slot between setSegments and the render loop, guarded by this instance's monitor;
     * the loop takes it and sets it back to null.
     */
    private List<Segment> pendingSegments = null;
    /**
     * Guarded by its own monitor; holds mixed, silent and marker buffers in the order they were
     * produced.
     */
    private final Queue<AudioBuffer> bufferQueue = new LinkedList<AudioBuffer>();

    /**
     * Copied into the mode of each mixed or silent buffer; reset to 0 on a new timeline or seek.
     */
    private int outputMode = 0;
    private boolean stopped = false;
    /**
     * Gate checked by BufferSource.nextBuffer before it polls the queue.
     */
    private boolean bufferReady = false; // "buffer ready" event is enabled
    /**
     * Gate checked by takeBuffer; cleared by setSegments, by a seek, and by takeBuffer itself on
     * an empty queue.
     */
    private boolean dataReady = false; // "player data ready" status is active
    /**
     * While set, resume() does nothing; seekTo and a new timeline clear it.
     */
    private boolean flushRequested = false; // set when the buffer source reached its end

    /**
     * Once set, the loop parks on notifyLock on every pass until a new timeline or a seek clears
     * it.
     */
    private boolean waiting = false; // trigger for waiting player data ready later
    /**
     * When set, a new timeline or a seek calls resumePlayer so the player follows the new
     * position.
     */
    public boolean paused = false;

    /**
     * -1 means no pending seek; written by seekTo under positionLock and consumed by the render
     * loop.
     */
    private long seekRequestUs = -1;
    /**
     * Last requested seek time, kept after the request is consumed so resumePlayer can reposition
     * the player.
     */
    private long seekTimeUs = 0;

    /** clock base of next timeline, which is determined at new 'setSegments(...)' call */
    private long timeBaseUs = 0;

    /**
     Receives decoded samples and format changes for the cuts being rendered.
     */
    private class TrackListener implements MediaRenderer.SampleListener {
        /**
         * Finds the track whose cut is the same object, stores the audio sample on it and returns
         * true to mark it consumed; other sample types or unknown cuts return false. This
         * setSample is how readSample's polling loop sees new data.
         */
        @Override
        public boolean onSample(Cut cut, FrameTexture oldTexture, MediaSample mediaSample) {
            AudioSegmentRenderer track = null;
            for (AudioSegmentRenderer r:tracks) {
                if (cut == r.cut) {
                    track = r;
                    break;
                }
            }

            if (track != null && mediaSample instanceof MediaSample.AudioSample) {
                track.setSample((MediaSample.AudioSample) mediaSample);
                return true;
            }
            return false;
        }

        @Override
        public boolean onFormatChanged(Cut cut, FrameTexture texture, MediaFormat format) {
            // Formats without an audio MIME type are declined so video format changes leave the
            // tracks alone.
            if (format == null || !format.getString(MediaFormat.KEY_MIME).contains("audio")) {
                return false;
            }

            AudioSegmentRenderer track = null;
            for (AudioSegmentRenderer r:tracks) {
                if (cut == r.cut) {
                    track = r;
                    break;
                }
            }
            if (track == null) {
                return false; // ignore it
            } else {
                // Input format comes from the decoder, output format from RenderConfig, so the
                // resampler converts each cut to the single mix format.
                int inSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int inChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int inBytesPerSample;
                // "bit-width" is in bits: 16 gives 2 bytes. Without the key the input is taken to
                // have the output sample size.
                if (format.containsKey("bit-width")) {
                    inBytesPerSample = format.getInteger("bit-width") / 8;
                } else {
                    inBytesPerSample = config.bytesPerSample;
                }
                
                track.inSampleRate = inSampleRate;
                track.inChannels = inChannels;
                track.inBytesPerSample = inBytesPerSample;

                track.outSampleRate = config.sampleRate;
                track.outChannels = config.channelCount;
                track.outBytesPerSample = config.bytesPerSample;

                track.configureResampler();
            }

            return true;
        }

        /**
         * Always false; the end of a cut is detected instead through an end-of-stream sample in
         * readSample and fillTrackBuffers.
         */
        @Override
        public boolean onTrackEnd(Cut cut) {
            return false;
        }
    }

    private final RenderConfig config;
    private final MediaRenderer renderer;
    private final int framesPerBuffer; // frames per 30 ms buffer
    private final int bufferBytes; // bytes per 30 ms buffer
    private TrackListener trackListener = new TrackListener();

    /**
     * Held only at thread exit, when the pending list is cleared.
     */
    private final Object listLock = new Object();
    /**
     * The render loop parks on this monitor; seekTo, setSegments, resume and stop notify it.
     */
    public final Object notifyLock = new Object();
    /**
     * Guards the seek request fields and reads of the player position.
     */
    private final Object positionLock = new Object();

    /**
     * One renderer per plain audio cut of the running segment; a track's position in this list is
     * its mixer input index.
     */
    private ArrayList<AudioSegmentRenderer> tracks = new ArrayList<AudioSegmentRenderer>();
    /**
     * Volume factor per cut, rebuilt for each running segment; cuts absent from it are mixed at
     * volume 0.
     */
    private Map<Cut, Double> trackVolumes = null;
    private AudMixer mixer = null;

    /**
     * Registers the sample listener at once, so samples can be routed to tracks as soon as the
     * thread builds them.
     */
    public AudioRenderer(RenderConfig config, MediaRenderer renderer) {
        this.config = config;
        this.renderer = renderer;
        renderer.addSampleListener(trackListener);
        // Truncating integer math: 44100 Hz gives 44100 * 30000 / 1000000 = 1323 frames, 48000 Hz
        // gives 1440.
        framesPerBuffer = (int) (config.sampleRate * SAMPLE_INTERVAL_US / 1000000L);
        // 1323 frames of 16-bit stereo give 1323 * 2 * 2 = 5292 bytes.
        bufferBytes = framesPerBuffer * config.bytesPerSample * config.channelCount;
    }

    /**
     * Created on first use; the format is set once from the config, with bit depth bytesPerSample
     * * 8 (2 bytes gives 16).
     */
    private AudMixer getMixer() {
        if (mixer == null) {
            mixer = new AudMixer();
            mixer.setFormat(config.sampleRate, config.channelCount, config.bytesPerSample * 8);
        }
        return mixer;
    }

    /**
     @return current playback position of the player, or 0 without a player.
     */
    public final long getPosition() {
        // Read under positionLock, the lock seekTo and the loop use for the seek request.
        synchronized (positionLock) {
            return player != null ? player.getPlaybackPositionUs() : 0;
        }
    }

    /**
     Passes the segment to the MediaRenderer and blocks until its callback reports back.
     
     @param segment The segment of tracks
     */
    private void prepareSegment(Segment segment) {
        // A null segment or renderer returns at once without waiting.
        if (segment != null && renderer != null) {
            final Object done = new Object();
            // Holding done's monitor while registering means a callback on another thread blocks
            // until wait() releases it, so its notify cannot fire before the wait begins.
            synchronized (done) {
                renderer.addSegmentWithCallback(segment, null, new MediaRenderer.SegmentCallback() {
                    @Override
                    public void onStatus(MediaRenderer.SegmentStatus status) {
                        synchronized (done) {
                            done.notify();
                        }
                    }

                    @Override
                    public void onComplete() {
                        synchronized (done) {
                            done.notify();
                        }
                    }
                });

                // An interrupt ends the wait early and the method returns without the callback.
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     Requests the render loop to continue from the given time.

     @param playTimeUs Target play time
     */
    public final void seekTo(long playTimeUs) {
        // Request and remembered target are written together so the loop and resumePlayer see the
        // same time.
        synchronized (positionLock) {
            seekRequestUs = playTimeUs;
            seekTimeUs = seekRequestUs;
        }
        synchronized (playLock) {
            // A stream that reached its end plays again from the seek: resume() may follow at once.
            flushRequested = false;
            playLock.notifyAll(); // wake the loop waiting for queue space
        }

        // Wakes a loop parked because the player was not playing or a wait was armed, so the seek
        // is handled at once.
        synchronized (notifyLock) {
            notifyLock.notify(); // wake the loop waiting on the player
        }
    }

    /**
     * Fills each track's silenceBuffer with its next bufferBytes of audio by copying from
     * outBuffer and rendering more samples as outBuffer runs dry. A track without a current sample
     * gets a fresh buffer marked padded and filled; one with a sample but no out buffer keeps its
     * previous buffer.
     */
    private void fillTrackBuffers(ArrayList<AudioSegmentRenderer> tracks) {
        if (tracks.size() == 0) {
            return;
        }
        for (int i = 0; i < tracks.size(); i++) {
            AudioSegmentRenderer track = tracks.get(i);
            AudioBuffer silence = track.silenceBuffer;
            AudioBuffer buffer = track.outBuffer;

            if (track.currentSample == null) {
                silence = new AudioBuffer(bufferBytes);
                silence.padded = true;
                silence.filled = true;
                track.silenceBuffer = silence;
                continue;
            } else if (buffer == null) {
                continue;
            }

            // The loop ends only when the target has no room left; each pass either drains the out
            // buffer or tops off the target.
            silence.filled = false;
            while (!silence.filled) {
                int bufferRemaining = buffer.remaining();
                int silenceRemaining = silence.remaining();
                // Example: target has 5292 bytes left and out buffer 2000, so all 2000 are copied,
                // the out buffer rewinds and a new sample is read; with 1000 left and 3000
                // available, 1000 are copied and the out buffer position moves by 1000 with no
                // read.
                boolean append = silenceRemaining >= bufferRemaining;
                if (append) {
                    if (bufferRemaining > 0) {
                        silence.append(buffer, bufferRemaining);
                        buffer.position = 0;
                    }
                } else {
                    if (bufferRemaining > 0) {
                        silence.append(buffer, silenceRemaining);
                        buffer.position += silenceRemaining;
                    }
                }
                if (append) {
                    // -1 asks for the next sample without seeking.
                    MediaSample.AudioSample sample = readSample(track, -1);
                    // On end, failure or no data the rest of the target is zeroed and the track
                    // detached, so later passes give it a fresh buffer. Example: capacity 5292 at
                    // position 4000 gets 1292 zero bytes.
                    if (sample == null || sample.data == null || sample.isEndOfStream()) {
                        // drop track, or first reading error
                        byte[] bytes = silence.data.array();
                        int paddingBytes = silence.capacity - silence.position;
                        int paddingOffset = silence.writeOffset();
                        for (int j = 0; j < paddingBytes; j++) {
                            bytes[paddingOffset + j] = 0;
                        }
                        silence.position += paddingBytes;
                        silence.padded = true;
                        track.setSample(null);
                        track.outBuffer = null;
                    } else {
                        // Renders the new sample into outBuffer for the next pass of this loop.
                        track.renderSample();
                    }
                }
                // Position rewinds to 0 so the mixer reads the buffer from its start.
                if (silence.remaining() == 0) {
                    silence.filled = true;
                    silence.position = 0;
                }
            }
        }
    }

    /**
     * Returns the sample the decoder delivered through onSample, or null on stop, a removed cut or
     * a decoder exception. A time other than -1 seeks the cut's decoder on the first pass; later
     * passes only advance it. The track's sample is cleared first, so an earlier sample is dropped
     * even when null comes back.
     */
    private MediaSample.AudioSample readSample(AudioSegmentRenderer track, long continuousTimeUs) {
        MediaSample.AudioSample mediaSamples;
        boolean ready = true;

        try {
            track.setSample(null);
            mediaSamples = null;
            // Keeps polling until the decoder callback has stored a sample with data or the end of
            // the stream, the source reports not ready, the cut leaves the renderer, or the loop
            // is stopped. A requested seek is issued only on the first pass, because
            // continuousTimeUs is reset to -1 below.
            do {
                if (stopped)
                    break;
                if (!renderer.hasCut(track.cut))
                    break;
                if (continuousTimeUs != -1) {
                    MediaRenderer renderer = this.renderer;
                    // The cut's index in the renderer is used to pick its DataSource from the
                    // composition.
                    int index = renderer.indexOfCut(track.cut);
                    if (index != -1) {
                        DataSource ds = renderer.composition.sources.get(index);
                        if (ds instanceof DecoderSource)
                            ((DecoderSource) ds).decoder.seekToAudioSample(continuousTimeUs);
                    }
                } else {
                    MediaRenderer renderer = this.renderer;
                    Integer index = renderer.indexOfCut(track.cut);
                    if (index != -1) {
                        DataSource ds = renderer.composition.sources.get(index);
                        // A missing or not-ready source ends the loop with whatever sample is
                        // stored, possibly none.
                        ready = ds != null && ds.isReady();
                        // The decoder writes its next sample to the track listener.
                        if (ready && ds instanceof DecoderSource)
                            ((DecoderSource) ds).decoder.advanceSample();
                    } else {
                        ready = true;
                    }
                }
                continuousTimeUs = -1;
                mediaSamples = track.currentSample;
                if (!ready || (mediaSamples != null && (mediaSamples.data != null || mediaSamples.isEndOfStream()))) {
                    break;
                }
            } while (true);
        } catch (UnsupportedOperationException e) {
            mediaSamples = null;
        } catch (UnknownError e) {
            mediaSamples = null;
        } catch (IOException e) {
            mediaSamples = null;
        }
        return mediaSamples;
    }

    /**
     * Sets the mixer inputs and positions each track at beginUs. flush, true on the first build
     * after a seek, makes every track re-check its sample; otherwise only tracks flagged
     * needsSample do.
     */
    private void applyTrackSettings(long beginUs, boolean flush) {
        if (tracks == null || tracks.size() == 0) {
            return;
        }
        getMixer().setInputCount(tracks.size());
        for (int i = 0; i < tracks.size(); i++) {
            AudioSegmentRenderer track = tracks.get(i);
            boolean init;
            Cut c = track.cut;
            c.getInTime();
            // A track without a resampler is new; init is passed to toContinuousTime as true only
            // for these tracks.
            if (track.resampler == null) {
                track.release();
                track.resampler = new AudioResampler();
                init = true;
            } else {
                init = false;
            }
            // pendingCount holds the mixer input index; mixOutput feeds this track's buffer to
            // that input.
            track.pendingCount = i;
            FadeSettings fadeSetting = null;
            List<SegmentEffectItem> effects = track.cut.getEffects();
            // Only the first effect's fade settings are used.
            if (effects != null && effects.size() > 0)
                fadeSetting = effects.get(0).volume.fadeSettings;
            // Without fade settings or a volume entry the input is muted with volume 0.
            if (fadeSetting != null && trackVolumes.containsKey(c)) {
                // start time of current timeline
                long timeOffsetUs = c.getStartTime();
                long endTimeUs = c.getEndTime();

                TimeMap timeMap = c.getTimeMap();
                // The factor is scaled to a percentage and truncated: 0.75 gives 75, 1.0 gives
                // 100.
                int index = (int) (trackVolumes.get(c) * 100);
                getMixer().setVolume(i, index);
                FadeRange setting = fadeSetting.fadeIn;
                if (setting != null && setting.begin != -1 && (setting.end - setting.begin) > 0) {
                    // Fade bounds go through the cut's time map, are shifted by the cut's start
                    // and converted to ms: a fade of 0 to 1,000,000 mapped unchanged with start
                    // 5,000,000 becomes 5000 to 6000 ms.
                    long begin = timeMap.mapTime(setting.begin);
                    long end = timeMap.mapTime(setting.end);
                    begin += timeOffsetUs;
                    end += timeOffsetUs;
                    getMixer().setFadeIn(i, (int) (begin / 1000), (int) (end / 1000));
                } else {
                    // Without a usable fade-in the fade has zero length at the cut's start.
                    getMixer().setFadeIn(i, (int) (timeOffsetUs / 1000), (int) (timeOffsetUs / 1000));
                }
                setting = fadeSetting.fadeOut;
                if (setting != null && setting.begin != -1 && (setting.end - setting.begin) > 0) {
                    long begin = timeMap.mapTime(setting.begin);
                    long end = timeMap.mapTime(setting.end);
                    begin += timeOffsetUs;
                    end += timeOffsetUs;
                    getMixer().setFadeOut(i, (int) (begin / 1000), (int) (end / 1000));
                } else {
                    // Without a usable fade-out the fade has zero length at the cut's end.
                    getMixer().setFadeOut(i, (int) (endTimeUs / 1000), (int) (endTimeUs / 1000));
                }
            } else {
                getMixer().setVolume(i, 0);
            }
            long continuousTimeUs = TimelineUtils.toContinuousTime(track.cut, beginUs, init, true, false);
            boolean requestSample = flush || track.needsSample;
            if (requestSample) {
                boolean contains = false;
                if (track.currentSample != null) {
                    // Tolerance of one sample length on each side: a sample spanning 1,000,000 to
                    // 1,030,000 accepts times from 970,000 up to 1,059,999.
                    long len = track.endTimeUs - track.startTimeUs;
                    contains = continuousTimeUs >= track.startTimeUs - len && continuousTimeUs < track.endTimeUs + len;
                }

                boolean seek = !contains;
                if (seek) {
                    // Outside that window the cut's decoder is seeked to the target time.
                    MediaSample.AudioSample mediaSample = readSample(track, continuousTimeUs);
                    if (mediaSample != null && mediaSample.data != null) {
                        track.silenceBuffer = new AudioBuffer(bufferBytes);
                        track.setSample(mediaSample);
                        // The existing out buffer is kept unless it is missing or this is a flush.
                        if (track.outBuffer == null) {
                            track.outBuffer = new AudioBuffer();
                        } else if (flush) {
                            track.outBuffer = new AudioBuffer();
                        }
                        if (track.outBuffer != null) {
                            track.renderSample();
                            track.fillUntil(continuousTimeUs);
                        }
                        continue;
                    } else {
                        // A failed seek read detaches the track; fillTrackBuffers then gives it a
                        // fresh empty buffer each pass.
                        track.setSample(null);
                        track.outBuffer = null;
                        track.silenceBuffer = null;
                        continue;
                    }
                }
            }
            // Reached only when the current sample already lies near the target, so no seek is
            // made.
            if (requestSample) {
                track.fillUntil(continuousTimeUs);
            }
        }
    }

    /**
     * Tracks are compared with equals; each track of previous that is not in tracks loses its cut,
     * out buffer and sample and is released. Passing an empty list releases all of previous, as
     * the thread's cleanup does.
     */
    private static void releaseRemovedTracks(ArrayList<AudioSegmentRenderer> tracks, ArrayList<AudioSegmentRenderer> previous) {
        if (tracks != null && previous != null) {
            for (int i = 0; i < previous.size(); i++) {
                boolean contains = false;
                AudioSegmentRenderer track = previous.get(i);
                for (int j = 0; j < tracks.size(); j++) {
                    if (tracks.get(j).equals(track)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    AudioSegmentRenderer cachedTrack = previous.get(i);
                    cachedTrack.cut = null;
                    cachedTrack.outBuffer = null;
                    cachedTrack.setSample(null);
                    cachedTrack.release();
                }
            }
        }
    }

    /**
     * Feeds each track's buffer to its mixer input with the playback time in ms, the same unit as
     * the fade bounds, then queues the mixed result stamped with that time and the output mode.
     * Tracks without a buffer are left out of the mix call.
     */
    private void mixOutput(ArrayList<AudioSegmentRenderer> tracks, long timeUs) {
        if (tracks.size() == 0) {
            return;
        }

        int trackCount = tracks.size();

        AudioBuffer output = new AudioBuffer(bufferBytes);

        for (int i = 0; i < trackCount; i++) {
            AudioSegmentRenderer track = tracks.get(i);
            AudioBuffer buffer = track.silenceBuffer;
            if (buffer != null) {
                getMixer().input(track.pendingCount, buffer.data, framesPerBuffer, (int) (timeUs / 1000));
            }
        }
        int outputFrames = getMixer().output(output.data);
        output.presentationTimeUs = timeUs;
        output.mode = outputMode;
        enqueueBuffer(output);
    }

    /**
     * Starts the render thread that produces the audio buffers.
     */
    public final void start() {
        // A second call while a thread exists is ignored.
        if (thread != null) {
            return;
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                try {
                    Segment runningSegment = null;
                    Segment prevRunningSegment = null;
                    List<Segment> segments = null;
                    boolean resourceCreated = false;
                    int segmentIndex = -1;
                    long playbackUs = 0;
                    long seekUs = -1;
                    // Buffers left from an earlier run are dropped before producing.
                    clearQueue();
                    while (!stopped) {
                        // A new timeline resets all position state to playback 0; continue lets
                        // the next pass check for a seek before tracks are built.
                        List<Segment> pending = takePendingSegments();
                        if (pending != null) {
                            playbackUs = 0;
                            segments = pending;
                            segmentIndex = 0;
                            resourceCreated = false;
                            flushRequested = false;
                            waiting = false;
                            outputMode = 0;
                            clearQueue();
                            if (paused) {
                                resumePlayer();
                            }
                            continue;
                        }
                        // Checked without the lock, then read and cleared under positionLock.
                        if (seekRequestUs >= 0) {
                            synchronized (positionLock) {
                                playbackUs = seekRequestUs;
                                seekUs = seekRequestUs;
                                seekRequestUs = -1;
                            }
                            synchronized (playLock) {
                                bufferReady = false;
                                dataReady = false;
                                waiting = false;
                                flushRequested = false;
                                outputMode = 0;
                            }

                            // find segment by seek time directly
                            resourceCreated = false;
                            segmentIndex = -1;
                            if (segments != null) {
                                // Picks the first segment ending at or after the seek: with ends
                                // at 5 s and 9 s, a seek to 7 s selects index 1.
                                for (int i = 0; i < segments.size(); i++) {
                                    if (segments.get(i).endTime >= seekUs) {
                                        segmentIndex = i;
                                        break;
                                    }
                                }
                            }
                            // A seek past every segment's end falls on the last segment.
                            if (segments != null && segments.size() > 0 && segmentIndex == -1) {
                                segmentIndex = seekUs >= 0 ? segments.size() - 1 : 0; // seek out of timeline
                            }

                            clearQueue();
                            if (paused) {
                                resumePlayer();
                            }
                            // The old segment is remembered so it is prepared once the new tracks
                            // exist.
                            prevRunningSegment = runningSegment;
                        }
                        // Tracks are rebuilt once per timeline, seek or segment change.
                        if (!resourceCreated) {
                            resourceCreated = true;
                            if (segments != null && segments.size() > 0) {
                                runningSegment = null;
                                if (segmentIndex >= 0 && segmentIndex < segments.size()) {
                                    runningSegment = segments.get(segmentIndex);
                                }

                                if (runningSegment != null) {
                                    renderer.addSegment(runningSegment, null);
                                }
                            } else {
                                runningSegment = null;
                            }
                            if (runningSegment != null) {
                                ArrayList<AudioSegmentRenderer> newTracks = null;
                                if (runningSegment != null) {
                                    newTracks = new ArrayList<AudioSegmentRenderer>();
                                    AudioSegmentRenderer track;
                                    SegmentCut sCut;
                                    for (SegmentItem item : runningSegment.items) {
                                        if (item instanceof SegmentCut) {
                                            sCut = (SegmentCut) item;
                                            Cut cut = sCut.cut;
                                            MediaItem2 mediaText = cut.getMediaItem();
                                            // only plain audio cuts are mixed
                                            if (cut instanceof TransitionCut || !(mediaText instanceof MediaAudio)) {
                                                continue;
                                            }
                                            track = null;
                                            // An existing track is reused when its cut equals the
                                            // new one, or when the new cut's transition cut
                                            // matches the track's cut or that cut's transition
                                            // cut; the track is then rebound to the new cut.
                                            if (tracks != null) {
                                                for (AudioSegmentRenderer r : tracks) {
                                                    if (r.cut.equals(cut)) {
                                                        track = r;
                                                        break;
                                                    } else {
                                                        Cut outTransitionCut = cut.getTransitionCut();
                                                        if (outTransitionCut != null) {
                                                            if(outTransitionCut.equals(r.cut) || outTransitionCut.equals(r.cut.getTransitionCut())) {
                                                                if (!cut.equals(r.cut)) {
                                                                    // Continuity check: old out 10,000,000 and new in
                                                                    // 10,000,000 keep the sample; new in 12,000,000
                                                                    // flags needsSample so applyTrackSettings re-reads.
                                                                    if (r.cut.getOutTime() != cut.getInTime()) {
                                                                        r.needsSample = true;
                                                                    }
                                                                }
                                                                r.cut = cut;
                                                                track = r;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (track != null) {
                                                // reuse
                                                newTracks.add(track);
                                            } else {
                                                track = new AudioSegmentRenderer(cut);
                                                newTracks.add(track);
                                            }
                                        }
                                    }
                                }
                                // Old tracks absent from the new list lose their cut, buffers and
                                // sample. Nothing is released when there is no previous list.
                                releaseRemovedTracks(newTracks, tracks); // release removed tracks which was existed previously
                                tracks = newTracks;
                                // Volumes are rebuilt for the new segment before
                                // applyTrackSettings reads them.
                                trackVolumes = CutVolumeMapper.buildCutVolumes(runningSegment);
                                // The previous segment is prepared only when it differs from the
                                // new one.
                                if (prevRunningSegment != runningSegment) {
                                    prepareSegment(prevRunningSegment);
                                }
                                // seekUs is not -1 only on the first build after a seek, so only
                                // that build flushes.
                                applyTrackSettings(playbackUs, seekUs != -1);
                            }
                        }
                        synchronized (notifyLock) {
                            if (stopped) {
                                continue;
                            }
                            // Parks while a wait is armed or the player reports a playback state
                            // other than 3; seekTo, setSegments, resume and stop wake it.
                            if (waiting || (player != null && player.getPlaybackState() != 3)) {
                                try {
                                    notifyLock.wait();
                                } catch (InterruptedException e) {
                                }
                                continue;
                            }
                        }
                        // Example with timeBaseUs 0: buffers for 0 and 30,000 are produced, and at
                        // 60,000 the marker is queued and the wait armed.
                        if (!waiting && playbackUs > timeBaseUs + SAMPLE_INTERVAL_US) {
                            prepareSegment(prevRunningSegment);
                            prepareSegment(runningSegment);
                            waiting = true;

                            AudioBuffer output = new AudioBuffer();
                            output.presentationTimeUs = playbackUs;
                            // An empty buffer tagged mode 4, with consumers woken so they can
                            // reach it.
                            output.mode = 4;
                            enqueueBuffer(output);
                            synchronized (playLock) {
                                bufferReady = true;
                                dataReady = true;
                                playLock.notify();
                            }
                            continue; // re-query new segment for smooth
                        }
                        // Past the segment's end the next index is selected and tracks are rebuilt
                        // on the next pass.
                        if (runningSegment != null && playbackUs >= runningSegment.endTime) {
                            prevRunningSegment = runningSegment;
                            segmentIndex++;
                            resourceCreated = false;
                            continue; // re-query new segment for next
                        }
                        // Back-pressure: one wait at the cap, then a stop or a fresh seek restarts
                        // the pass; otherwise one more buffer is produced.
                        synchronized (playLock) {
                            if (getBufferCount() >= BUFFER_COUNT_MAX) {
                                try {
                                    playLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                boolean requestSeek;
                                synchronized (positionLock) {
                                    requestSeek = seekRequestUs >= 0;
                                }
                                if (stopped || requestSeek) {
                                    continue; // re-query current segment for seek
                                }
                            }
                        }
                        // No segment or no audio tracks still yields a silent buffer per interval,
                        // so the clock keeps moving.
                        if (segmentIndex == -1 || tracks == null || tracks.size() == 0) {
                            AudioBuffer silence = new AudioBuffer(bufferBytes);
                            silence.presentationTimeUs = playbackUs;
                            silence.mode = outputMode;
                            enqueueBuffer(silence);
                        } else {
                            fillTrackBuffers(tracks);
                            mixOutput(tracks, playbackUs);
                        }
                        synchronized (playLock) {
                            int count = getBufferCount();
                            // With BUFFER_COUNT_NOTIFY 10 the consumer is first woken when the
                            // 11th buffer is queued.
                            if (count > BUFFER_COUNT_NOTIFY) {
                                bufferReady = true;
                                dataReady = true;
                                playLock.notify();
                            }
                            // The clock advances under playLock, in step with the ready flags.
                            playbackUs += SAMPLE_INTERVAL_US;
                        }
                        // Cleared after the first buffer so later segment builds do not flush.
                        seekUs = -1;
                    }
                    // On a normal exit both segments are prepared and any pending timeline is
                    // dropped.
                    prepareSegment(runningSegment);
                    prepareSegment(prevRunningSegment);
                    synchronized (listLock) {
                        pendingSegments = null;
                    }
                } catch (Throwable tr) {
                    RenderErrorReporter.report(tr);
                } finally {
                    // Runs on error too: shuts the player down, detaches the listener, releases
                    // every track and stops the renderer.
                    if (player != null) {
                        player.shutdown();
                        player = null;
                    }
                    renderer.removeSampleListener(trackListener);
                    releaseRemovedTracks(new ArrayList<AudioSegmentRenderer>(), tracks);
                    renderer.stop(); // stop media composition
                }
            }
        }, TAG);

        thread.start();
    }

    /**
     Used for stopping whole AudioRender
     */
    public final void stop() {
        // Wakes both monitors so any wait in the loop, takeBuffer or nextBuffer ends and sees
        // stopped; clearing thread lets start() create a thread again.
        if (renderer != null) {
            renderer.removeSampleListener(trackListener);
        }
        stopped = true;
        thread = null;
        synchronized (playLock) {
            playLock.notifyAll();
        }
        synchronized (notifyLock) {
            notifyLock.notify();
        }
    }

    /**
     * Repositions the player to the last seek time and, if its state is 3, resets and restarts it.
     */
    private void resumePlayer() {
        player.seekTo(seekTimeUs);
        if (player.getPlaybackState() == 3) {
            player.reset();
            player.startPlayback();
        }
    }

    /**
     * Synchronized on this, like setSegments, so each list is taken exactly once.
     */
    private synchronized List<Segment> takePendingSegments() {
        List<Segment> result = pendingSegments;
        pendingSegments = null;
        return result;
    }

    /**
     * Updates the timeline
     * 
     * @param segments Segment list
     * @param timeUs New timeline begin offset
     */
    public final synchronized void setSegments(List<Segment> segments, long timeUs) {
        // Clearing dataReady makes takeBuffer wait for the new timeline's buffers; the notify
        // frees a producer blocked on a full queue.
        synchronized (playLock) {
            dataReady = false;
            playLock.notifyAll(); // wake the loop waiting for queue space
        }
        // The render loop compares the playback clock against this base when deciding to arm its
        // wait.
        this.timeBaseUs = timeUs;
        pendingSegments = segments;
        synchronized (notifyLock) {
            notifyLock.notify();
        }
    }

    /**
     * The queue has its own monitor, taken inside playLock by callers that hold it.
     */
    private void enqueueBuffer(AudioBuffer buffer) {
        synchronized (bufferQueue) {
            bufferQueue.add(buffer);
        }
    }

    private int getBufferCount() {
        synchronized (bufferQueue) {
            return bufferQueue.size();
        }
    }

    private void clearQueue() {
        synchronized (bufferQueue) {
            bufferQueue.clear();
        }
    }

    /**
     * Ignored after the end of stream until a seek or new timeline clears the flag; the notify
     * wakes a loop parked on the player state.
     */
    public final void resume() {
        if (player != null && !isFlushRequested()) {
            player.startPlayback();
            synchronized (notifyLock) {
                notifyLock.notify();
            }
        }
    }

    public final void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public final void release() {
        if (player != null) {
            player.reset();
        }
    }

    public final boolean isFlushRequested() {
        synchronized (playLock) {
            return flushRequested;
        }
    }

    /**
     * Blocking consumer: returns the oldest buffer once dataReady is set, or null when stopped
     * while waiting; it can also return null if the queue emptied after data was marked ready.
     */
    public final AudioBuffer takeBuffer() {
        synchronized (playLock) {
            if (getBufferCount() == 0) { 
                /*
                 Sample data == null
                 Need to wait new data ready happened or stopped happened 
                 */
                dataReady = false;
            }

            // request buffer
            while (!dataReady) {
                // checked before the wait too, so a stop that came first is not waited for
                if (stopped) {
                    return null;
                }
                try {
                    playLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // get buffer
            AudioBuffer buffer;
            synchronized (bufferQueue) {
                buffer = bufferQueue.poll();
            }

            // notify backend to continue buffer process
            if (getBufferCount() < BUFFER_COUNT_MAX) {
                // Wakes the producer waiting at the queue cap.
                playLock.notify();
            }
            return buffer;
        }
    }

    /**
     * Second consumer path, gated by bufferReady instead of dataReady.
     */
    public final class BufferSource implements AudioBufferSource {

        @Override
        public AudioBuffer nextBuffer() {
            // Checked before taking playLock, so an empty queue clears the gate and the wait below
            // holds until the producer sets it again.
            if (getBufferCount() == 0) {
                bufferReady = false;
            }
            synchronized (playLock) {
                while (!bufferReady && !stopped) {
                    try {
                        playLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The buffer is removed before the dataReady check, so one taken while data is not
            // ready is dropped.
            AudioBuffer buffer = pollBuffer();
            synchronized (playLock) {
                if (!dataReady) {
                    buffer = null;
                }
                // Lets the producer continue after a buffer has been taken.
                playLock.notify(); // notify backend continue to process buffer
            }
            return buffer;
        }

        @Override
        public void onEndOfStream() {
            flushRequested = true;
        }

    }

    /**
     * Returns null when the queue is empty.
     */
    private AudioBuffer pollBuffer() {
        synchronized (bufferQueue) {
            return bufferQueue.poll();
        }
    }

}
