/*
 * Decodes one audio or video track by feeding extractor samples into a codec wrapper and handing
 * decoded samples to a sink. start must run first: it opens the extractor, builds the codec, and
 * for non-preview video decodes forward to the range start. After that, callers either pull
 * samples in order with advanceSample or ask for a time window with requestFrame, which picks a
 * seek strategy and writes the resulting current sample to the sink. Every path funnels through
 * decodeUntil, which shares the current and pending samples, the end-of-stream flags, the wait
 * timers and lastDecodedUs with the seek logic. Every public method is synchronized, and release
 * ends the cycle.
 */
package com.torletro.cesar.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.frame.FrameRequest;
import com.torletro.cesar.media.SampleSourceFactory.SampleType;
import com.torletro.cesar.renderengine.RenderErrorReporter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes one audio or video track of a media source with MediaCodec and
 * delivers the decoded samples to a {@link SampleSink}.
 */
public class TrackFrameDecoder {

    private static final String TAG = TrackFrameDecoder.class.getSimpleName();

    // marks a sample whose output buffer has already been given back to the codec
    private static final int ENCODE_INDEX_EMPTY = -10;

    /**
     * Result of trying to feed one input buffer; only WAIT skips polling for output in the same
     * pass.
     */
    enum QueueResult {
        WAIT,
        RETRY,
        END_OF_STREAM,
        QUEUED,
    }
    /**
     * How requestFrame reaches a window: REWIND reuses current as is, KEEP decodes forward through
     * dropFramesTo, SEEK seeks and then decodes up to the start, SKIP seeks to the next sync frame
     * and takes the first output, and DECODE_FORWARD decodes one step of frameDurationUs times
     * speed.
     */
    private enum SeekAction {
        REWIND,
        KEEP,
        SEEK,
        SKIP,
        DECODE_FORWARD,
    }
    private final SampleType trackType;
    private TrackExtractor extractor = null;
    private BaseCodecWrapper decoder = null;
    private SampleSink outputSink = null;

    /**
     * Overwritten by dropFramesTo with the gap between consecutive decoded samples; it sets the
     * lower edge of the KEEP window and the step of DECODE_FORWARD.
     */
    private long frameDurationUs = 33333;  // 30 fps
    /**
     * Maximum distance between a request and lastDecodedUs for which decoding forward is chosen
     * over seeking.
     */
    private final long seekToleranceUs;
    /**
     * Sample last written to the sink; pending holds the next decoded sample that dropFramesTo has
     * not promoted yet.
     */
    private MediaSample current = MediaSample.EMPTY;
    private MediaSample pending = MediaSample.EMPTY;

    private final String source;
    private long startUs;
    private long endUs;
    private final boolean previewMode;
    private final double speed;
    private final boolean fastSeek;
    private final int startCount = 0;
    private int channelCount = 0;
    private int sampleRate = 0;
    private int bytesPerSample = 2; // default to 16-bit, the decoders' PCM output
    private int bitsPerSample = -1;
    private final String mimePrefix;
    /**
     * Set once in start; while false, a non-discarding release of a video buffer leaves the buffer
     * with the decoder.
     */
    private boolean rendering;
    /**
     * Set when either dequeue wait times out; from then on decodeUntil neither feeds input nor
     * polls output and returns EMPTY.
     */
    private boolean inputTimedOut = false;
    /**
     * Start of the current empty dequeue wait in microseconds from System.nanoTime, or -1 when not
     * waiting.
     */
    private long inputWaitStartUs = -1;
    private long outputWaitStartUs = -1;
    @Deprecated
    private long lastRequestUs = -1;
    @Deprecated
    private boolean lastRequestKeyFrame = false;
    /**
     * Prevents rendering the same timestamp twice in a row.
     */
    private long lastRenderedUs = -1;
    /**
     * inputEos means the end-of-stream buffer was queued; outputEos means the codec reported it or
     * decoding was forced to stop, and hasMoreOutput returns its negation.
     */
    private boolean inputEos = false;
    private boolean outputEos = false;
    /**
     * Count of empty output polls after input end-of-stream; beyond 20 the output is treated as
     * ended.
     */
    private int eosRetries = 0;
    /**
     * Timestamp of the last non-empty decoded buffer, or the target of the last seekTo; the
     * tolerance windows in requestFrame are measured from it.
     */
    private long lastDecodedUs = -1;

    public TrackFrameDecoder(String source, long sourceStartTimeUs, long sourceEndTimeUs, final SampleType sampleType,
                             boolean isPreviewMode, double speedRatio) throws IOException {
        this.source = source;
        this.startUs = sourceStartTimeUs;
        this.endUs = sourceEndTimeUs;
        this.trackType = sampleType;
        this.previewMode = isPreviewMode;
        this.speed = speedRatio;

        // For example, speed 3 outside preview gives fast seek with a 4 s tolerance, speed 8 gives
        // fast seek with 1 s, and preview or speed up to 2 gives normal seeking with 2 s.
        if (isPreviewMode || speedRatio <= 2) {
            this.seekToleranceUs = 2000000; // 2 sec.
            this.fastSeek = false;
        } else {
            this.fastSeek = true;
            if (speedRatio > 4) {
                this.seekToleranceUs = 1000000; // 1 sec.
            } else {
                this.seekToleranceUs = 4000000; // 4 sec.
            }
        }
        // The prefix selects which track the extractor picks; any other type fails construction.
        switch(sampleType) {
            case VIDEO:
                mimePrefix = "video/";
                break;
            case AUDIO:
                mimePrefix = "audio/";
                break;
            default:
                throw new IOException("Unexpected type: " + sampleType);
        }
    }

    public final synchronized void start(final SampleSink surface, final AtomicBoolean renderingFlag, Runnable onDecoderStarted) throws IOException {
        // The sink is started before the extractor opens, and for video the codec is bound to the
        // sink's surface.
        this.outputSink = surface;
        this.outputSink.start();
        extractor = new TrackExtractor(this.source, mimePrefix);
        this.extractor.start(this.startUs);
        final MediaFormat format = this.extractor.getFormat();
        Surface render = null;
        if (this.trackType == SampleType.VIDEO) {
            render = surface.getSurface();
        } else {
            // for audio only
            if (format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_RAW)) {
                // Raw PCM may carry its bit depth under one of three keys; the first present wins,
                // and without any bitsPerSample stays -1.
                if(format.containsKey("Sample-Bits")) {
                    bitsPerSample = format.getInteger("Sample-Bits");
                } else if (format.containsKey("bit-per-sample")) {
                    bitsPerSample = format.getInteger("bit-per-sample");
                } else if (format.containsKey("bits-per-sample")) {
                    bitsPerSample = format.getInteger("bits-per-sample");
                }
            }
        }
        final String mime = format != null ? (!format.containsKey(MediaFormat.KEY_MIME) ? null : format.getString(MediaFormat.KEY_MIME)) : null;
        // Rejects a missing format, a missing MIME type, or one that is neither video nor audio.
        if ((format == null)  || mime == null || (!mime.startsWith("video/") && !mime.startsWith("audio/"))) {
            throw new InvalidParameterException("It's not A/V format: " + format);
        }
        // Only the video wrapper receives the output surface and the rendering flag.
        final BaseCodecWrapper render1 = mime.startsWith("video/") ? new BaseCodecWrapper.VideoCodecWrapper(format, this.source, mime, render, renderingFlag, this.previewMode) : new BaseCodecWrapper.AudioCodecWrapper(format, this.source, mime, previewMode);
        this.decoder = render1;

        // Captures the flag's value at start time, inverted; later changes to the flag do not
        // update this field.
        this.rendering = !renderingFlag.get();


        if (onDecoderStarted != null) {
            onDecoderStarted.run();
        }

        // Leaves the first frame of the range decoded before any request arrives.
        if (!this.previewMode && this.trackType == SampleType.VIDEO) {
            // decode forward to the start position
            this.dropFramesTo(FrameRequest.create(this.startUs, this.endUs, false, true));
        }
    }

    public final synchronized SampleSink getOutputSink() {
        return this.outputSink;
    }

    private void seekTo(final long presentationTimeUs, final int mediaSeekMode){
        if (!this.isReady("seekTo")) {
            return;
        }
        // The codec is flushed only when the extractor seek succeeded; one full retry follows a
        // failure.
        boolean success = this.extractor.seekTo(presentationTimeUs, mediaSeekMode) && this.decoder.flush();
        if(!success) {
            Log.w(TAG, "seekTo: " + presentationTimeUs + " FAILED, retry it ...");
            if(this.extractor.seekTo(presentationTimeUs, mediaSeekMode)) {
                success = this.decoder.flush();
            }
            if(!success) {
                Log.e(TAG, "seekTo: " + presentationTimeUs + " FAILED !");
                final Throwable error = new IOException("flushVideoTo fail!");
                RenderErrorReporter.report(RenderErrorReporter.createError(RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_IO,
                        RenderErrorReporter.ErrorContext.EXTRA_SEEK, error.getMessage(), error));
            }
        }
        // State is reset even after a reported failure; current is not released here, so callers
        // release it beforehand.
        this.pending = MediaSample.EMPTY;
        this.inputEos = false;
        this.outputEos = false;
        inputWaitStartUs = -1;
        outputWaitStartUs = -1;
        // Setting this to the target makes the next tolerance check measure from the seek point.
        this.lastDecodedUs = presentationTimeUs;
    }

    private boolean isReady(final String callerName) {
        // True only between start and release, while both the codec and the extractor exist.
        if (this.decoder == null) {
            return false;
        } else if (this.extractor == null){
            return false;
        }
        return true;
    }

    /**
     * Seeks the audio track and writes the first sample, trimmed to start at the given time.
     */
    public final synchronized void seekToAudioSample(final long presentationTimeUs) throws IOException {
        if (!this.isReady("seekToAudioSample")) {
            return;
        }
        // Trimming relies on PCM sample rate and channel fields, which only audio fills.
        if (this.trackType != SampleType.AUDIO) {
            throw new UnsupportedOperationException("Non-audio type does NOT support this operation");
        }

        // Seeking to the previous sync point makes the first decoded sample start at or before the
        // target, so it can be trimmed.
        this.seekTo(presentationTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        final MediaSample sample = this.decodeNext();
        if (!sample.hasBuffer() || !(sample instanceof MediaSample.AudioSample)) {
            return;
        }
        final MediaSample.AudioSample audioSample = ((MediaSample.AudioSample) sample);
        // A sample already at or past the target is written untouched.
        if (audioSample.info.presentationTimeUs >= presentationTimeUs) {
            this.outputSink.writeSample(audioSample);
        } else {
            // Trim the sample size & offset to fit with presentation time
            if (this.sampleRate > 0) {
                // For example, at 48,000 Hz an offset of 1,000 µs skips 48 frames, which is
                // 192 bytes in stereo at 16 bits.
                final long timeOffsetUs = presentationTimeUs - audioSample.info.presentationTimeUs;
                // channelCount and bytesPerSample come from the last output format change; a count
                // of zero is taken as one channel.
                final long bytePerSample = (long) this.bytesPerSample * Math.max(1, this.channelCount);
                // Multiplying before dividing keeps precision; the division truncates, so 1,010 µs
                // at 48,000 Hz gives 48 frames, not 48.48.
                final long bytesSkip = (timeOffsetUs * this.sampleRate / 1000000L) * bytePerSample;
                audioSample.label = "len:" + audioSample.size() + ",offset:" + audioSample.info.offset +
                        ",size:" + audioSample.info.size + ",presentUs:" + audioSample.info.presentationTimeUs +
                        ",bytes:" + bytesSkip + ",sample-rate:" + sampleRate + ",bps:" + this.bytesPerSample +
                        ",timeUs:" + presentationTimeUs;
                // Shifting the offset and shrinking the size drops the leading audio while the
                // timestamp moves to the target.
                audioSample.info.offset += bytesSkip;
                audioSample.info.size -= bytesSkip;
                audioSample.info.presentationTimeUs = presentationTimeUs;

                if (!audioSample.hasData()) {
                    // avoid 0 size buffer after trimming.
                    this.outputSink.writeSample(audioSample);
                    return;
                }
                // An out-of-range trim writes nothing at all.
                if (audioSample.info.offset < 0 || audioSample.info.size < 0 ||
                        audioSample.info.offset + audioSample.info.size > audioSample.size()) {
                    Log.e(TAG, "seekToAudioSample: " + presentationTimeUs + " END - Out-of-bounds (ERROR)");
                    return;
                }
            }

            // Reached with a trimmed sample, or untouched when sampleRate is still zero because no
            // output format change was seen.
            this.outputSink.writeSample(audioSample);
        }
    }

    /**
     * Writes the next decoded sample to the sink; returns true while decoding can continue,
     * including when no buffer came back yet, and false once a buffered end-of-stream sample was
     * written or before start.
     */
    public final synchronized boolean advanceSample() throws IOException {
        boolean hasMoreOutput = false;
        if (!this.isReady("nextSample")) {
            return hasMoreOutput;
        }
        final MediaSample sample = decodeNext();
        if(sample.hasBuffer()){
            if(!sample.isEndOfStream()){
                hasMoreOutput = true;
            }
            this.outputSink.writeSample(sample);
        } else {
            hasMoreOutput = true;
        }

        return hasMoreOutput;
    }

    public final synchronized boolean requestFrame(final FrameRequest request) throws IOException {
        boolean hasMoreOutput = false;

        if (!this.isReady("requestFrame")) {
            return hasMoreOutput;
        }


        final long requestStartUs = request.startUs; // inclusive
        final long requestEndUs = request.endUs; // exclusive

        final SeekAction action;
        // Without a current sample: KEEP if the request end is within tolerance of lastDecodedUs,
        // else SEEK; with a 2 s tolerance, lastDecodedUs at 10,000,000 and end at 11,500,000, the
        // gap of 1.5 s gives KEEP.
        if(!current.hasBuffer()) {
            // no current sample
            action = Math.abs(requestEndUs - lastDecodedUs) < this.seekToleranceUs ? SeekAction.KEEP : SeekAction.SEEK;

        } else if(fastSeek) {
            // fast seek mode
            final long currentUs = current.info.presentationTimeUs; // inclusive

            // At output end-of-stream a request past current holds the last frame; when current is
            // at zero or below, fast mode skips and normal mode seeks.
            if (this.outputEos && requestEndUs > currentUs) {
                if (currentUs > 0) {
                    action = SeekAction.REWIND;

                } else {
                    action = SeekAction.SKIP;
                }
            } else if (requestStartUs <= currentUs && requestEndUs > currentUs) {
                // current already lies inside the half-open window [start, end).
                action = SeekAction.REWIND;


            } else if (requestEndUs >= lastDecodedUs - this.seekToleranceUs && requestEndUs < lastDecodedUs + this.seekToleranceUs) {
                // Fast mode steps forward when the end is within plus or minus tolerance of
                // lastDecodedUs; with lastDecodedUs at 5 s and tolerance 4 s, ends from 1 s up to
                // 9 s qualify.
                action = SeekAction.DECODE_FORWARD;

            } else {
                // Jumps to the next sync frame and takes whatever decodes first, with no time
                // filtering.
                action = SeekAction.SKIP;

            }
        } else {
            final long currentUs = current.info.presentationTimeUs; // inclusive

            if (this.outputEos && requestEndUs > currentUs) {
                if (currentUs > 0) {
                    action = SeekAction.REWIND;

                } else {
                    action = SeekAction.SEEK;

                }
            } else if (requestStartUs <= currentUs && requestEndUs > currentUs) {
                action = SeekAction.REWIND;


            } else if (requestEndUs >= lastDecodedUs - frameDurationUs && requestEndUs < lastDecodedUs + this.seekToleranceUs) {
                // The normal window runs from one frame behind lastDecodedUs to tolerance ahead;
                // with 33,333 µs frames, lastDecodedUs 10,000,000 and 2 s tolerance, ends in
                // [9,966,667, 12,000,000) keep decoding.
                action = SeekAction.KEEP;

            } else {
                action = SeekAction.SEEK;

            }
        }

        switch(action){
            case REWIND:
                // keep the current sample
                break;
            case KEEP:
                this.dropFramesTo(request);
                break;
            case SEEK:
                // A non-key request decodes past the seek point, dropping frames before the start;
                // a key request takes the first frame after the sync point.
                if(!request.keyFrame) {
                    this.releaseSample(this.current, true);
                    this.seekTo(request.startUs, request.previousSync ? MediaExtractor.SEEK_TO_PREVIOUS_SYNC : MediaExtractor.SEEK_TO_NEXT_SYNC);
                    this.current = this.decodeUntil(request.startUs, request.cancelled);
                    if(this.current.hasBuffer()) {
                        this.dropFramesTo(request);
                    }
                } else {
                    this.seekAndDecode(request, request.previousSync);
                }
                break;
            case SKIP:
                this.seekAndDecode(request, false);
                break;
            case DECODE_FORWARD:
                // The step is computed from current's timestamp after its buffer is discarded;
                // discarding changes only trackIndex. With 33,333 µs frames at speed 3, the target
                // is 99,999 µs ahead, truncated by the cast.
                this.releaseSample(this.current, true);
                // decode next frame directly.
                this.current = this.decodeUntil(this.current.info.presentationTimeUs + (long) (this.frameDurationUs * this.speed), request.cancelled);
                break;
        }

        // dropFramesTo compares against this to stop asking for frames at end-of-stream.
        lastRequestUs = request.startUs;
        lastRequestKeyFrame = request.keyFrame;

        // Any sample is OK, even if it is empty.
        this.outputSink.writeSample(this.current);

        if(this.current.info != null) {
            final long diff = this.current.info.presentationTimeUs - request.startUs;
        }

        // False only after the codec reported end-of-stream or decoding was forced to stop.
        hasMoreOutput = this.hasMoreOutput();
        return hasMoreOutput;
    }

    private void seekAndDecode(final FrameRequest request, final boolean isSynchronized) throws IOException {
        // Discards current, seeks to the previous or next sync point, and takes the first decoded
        // sample without time filtering.
        this.releaseSample(this.current, true);
        this.seekTo(request.startUs, isSynchronized ? android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC : android.media.MediaExtractor.SEEK_TO_NEXT_SYNC);
        this.current = this.decodeNext();
    }

    private boolean hasMoreOutput() {
        return !this.outputEos;
    }

    public final synchronized void release() {
        // A repeated call returns here; the codec is released before the extractor stops, and the
        // sink is left as it is.
        if (this.decoder == null && this.extractor == null) {
            return;
        }
        if(this.decoder != null) {
            this.decoder.release();
            this.decoder = null;
        }
        if(this.extractor != null) {
            this.extractor.stop();
            this.extractor = null;
        }
        this.current = MediaSample.EMPTY;
    }

    private void dropFramesTo(final FrameRequest request) throws IOException {
        if(!this.isReady("dropFramesTo")) {
            return;
        } else if(this.outputEos && request.startUs > lastRequestUs) {
            // Avoid requesting frame continuously at end-of-stream
            return;
        }
        final long reqStartUs = request.startUs; // inclusive
        final long reqEndUs = request.endUs; // exclusive
        // A key request that already has a frame only releases it for rendering.
        if(request.keyFrame && this.current.hasBuffer()) {
            this.releaseSample(this.current, false);
            return;
        }
        // Walks forward holding two samples, current at or before the window and pending just
        // after it, promoting pending until the window is reached.
        while (this.isReady("dropFramesTo while-loop")) {
            if (!this.pending.hasBuffer()) {
                // decodeUntil already drops non-preview video before the start, so pending is
                // usually at or after it.
                this.pending = this.decodeUntil(request.startUs, request.cancelled);
                if (!this.pending.hasBuffer()) {
                    break;
                }
            }
            final long pendingUs = this.pending.info.presentationTimeUs;
            if(this.current.hasBuffer() && !this.pending.isEndOfStream()) {
                // With pending at 1,066,666 and current at 1,033,333, the frame duration becomes
                // 33,333 µs.
                this.frameDurationUs = pendingUs - this.current.info.presentationTimeUs;
            }

            // A pending sample at or past the exclusive end stays pending for a later request; it
            // replaces current only when current is empty.
            if(pendingUs >= reqEndUs) {
                if(!this.current.hasBuffer()) {
                    // current has no buffer, take the pending one
                    this.releaseSample(this.current, true);
                    this.current = this.pending;
                    this.pending = MediaSample.EMPTY;
                }
                break;
            } else if (this.pending.isEndOfStream() && (!this.pending.hasData() || this.pending.info.size == 0) && this.current.hasBuffer()) {
                // end-of-stream without data, retain current
                this.current.info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            } else {
                // Discards current's buffer before pending takes its place.
                this.releaseSample(this.current, true);
                this.current = this.pending;
                this.pending = MediaSample.EMPTY;
            }

            // A key request advances at most one sample.
            if(request.keyFrame){
                break;
            } else if(pendingUs >= reqStartUs) {
                break;
            }

            if(this.current != null) {
                if(this.current.isEndOfStream()) {
                    break;
                }
            }

            // cancelled by caller
            if(request.cancelled.get()) {
                // Clearing the timers makes the next wait start from zero instead of counting the
                // cancelled one.
                inputWaitStartUs = -1;
                outputWaitStartUs = -1;
                break;
            }
        }
        // Renders the final current; a sample already released or discarded is ignored.
        this.releaseSample(this.current, false); // release at end
    }

    public final synchronized MediaFormat getFormat() {
        return !this.isReady("getFormat") ? null : this.extractor.getFormat();
    }

    /**
     * Updates the source range; in fast-seek mode also resets the pending sample,
     * the end-of-stream state and the wait timers.
     * @param sourceStartTimeUs new start time of the source
     * @param sourceEndTimeUs new end time of the source
     */
    public final synchronized void setRange(long sourceStartTimeUs, long sourceEndTimeUs) {
        this.startUs = sourceStartTimeUs;
        this.endUs = sourceEndTimeUs;
        // Outside fast-seek mode only the range changes; after start, endUs is read only by
        // fast-seek decoding to end the output.
        if(this.fastSeek) {
            pending = MediaSample.EMPTY;
            inputEos = false;
            outputEos = false;
            inputWaitStartUs = -1;
            outputWaitStartUs = -1;
        }
    }

    private MediaSample decodeNext() throws IOException {
        // -1 disables dropping by time and null means it cannot be cancelled.
        return this.decodeUntil(-1, null);
    }

    /**
     * Each pass feeds at most one input buffer and polls one output buffer, looping until a sample
     * with a buffer appears, the caller cancels, the output ends, or a wait times out.
     */
    private MediaSample decodeUntil(final long requestEndUs, final AtomicBoolean requestCancel) throws IOException {
        if(!this.isReady("decodeSampleAndRetryUntilSuccess")) {
            return MediaSample.EMPTY;
        }

        MediaSample outputSample = null;
        do {
            if(!this.isReady("decodeSample")) {
                outputSample = MediaSample.EMPTY;
            } else {
                final QueueResult inputResult;
                if(!this.isReady("queueInputBuffer")) {
                    inputResult = QueueResult.RETRY;
                } else if(this.inputTimedOut){
                    inputResult = QueueResult.WAIT;
                } else if(this.inputEos){
                    inputResult = QueueResult.END_OF_STREAM;
                } else {
                    final ByteBuffer decoderInput = this.decoder.dequeueInputBuffer();
                    if (decoderInput == null) {
                        // Input waits time out after 10 s of continuous empty dequeues, counted
                        // from the first empty one.
                        final long nowUs = System.nanoTime() / 1000;
                        if(inputWaitStartUs == -1){
                            inputWaitStartUs = nowUs;
                        }
                        final long duration = nowUs - inputWaitStartUs;
                        if(duration >= 10 * 1000 * 1000) {
                            this.inputTimedOut = true;
                            throw new IOException("Dequeue input buffer timed out: " + duration + "us");
                        }
                        inputResult = QueueResult.RETRY;
                    } else {
                        inputWaitStartUs = -1;
                        final long sampleTimeUs = this.extractor.getSampleTime();
                        final int samplesize = this.extractor.readSample(decoderInput);
                        // A negative size means no more input, so an empty end-of-stream buffer is
                        // queued and the retry counter is reset.
                        if (samplesize < 0) {
                            // no more input
                            this.inputEos = true;
                            this.decoder.queueInputBuffer(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            this.eosRetries = 0;
                            inputResult = QueueResult.END_OF_STREAM;
                        } else {
                            this.decoder.queueInputBuffer(samplesize, sampleTimeUs, 0);
                            inputResult = QueueResult.QUEUED;
                        }
                    }
                }
                // Only WAIT skips polling for output; RETRY, QUEUED and END_OF_STREAM all poll
                // once.
                switch(inputResult){
                    case WAIT:
                        outputSample = MediaSample.EMPTY;
                        break;
                    default: {
                        if(!this.isReady("dequeueOutputBuffer")) {
                            outputSample = MediaSample.EMPTY;
                            break;
                        }
                        if(this.inputTimedOut){
                            outputSample = MediaSample.EMPTY;
                            break;
                        }
                        if(this.outputEos) {
                            outputSample = MediaSample.createEmpty(this.trackType);
                            break;
                        }
                        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        final int decoderOutputIndex = this.decoder.dequeueOutputBuffer(bufferInfo);

                        outputSample = MediaSample.EMPTY;

                        // A valid index is always zero or more; the negative values are status
                        // codes.
                        if (decoderOutputIndex >= 0) {
                            this.outputWaitStartUs = -1;
                            final ByteBuffer decoderOutput = this.decoder.getOutputBuffer(decoderOutputIndex);
                            outputSample = MediaSample.create(this.trackType, bufferInfo, decoderOutputIndex, decoderOutput);
                            // An empty end-of-stream buffer does not move lastDecodedUs.
                            if(bufferInfo.size > 0) {
                                this.lastDecodedUs = bufferInfo.presentationTimeUs;
                            }
                            this.outputEos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;


                            // Audio data is carried in the returned sample while the codec buffer
                            // is discarded at once, and the marker stops any later release.
                            if (outputSample instanceof MediaSample.AudioSample) {
                                this.decoder.discardOutputBuffer(decoderOutputIndex);
                                outputSample.trackIndex = ENCODE_INDEX_EMPTY;
                            } else if (!this.previewMode) {
                                // In fast-seek mode a frame past the range end is discarded and
                                // ends the output.
                                if(fastSeek && bufferInfo.presentationTimeUs > this.endUs) {
                                    // beyond the end of the range
                                    this.releaseSample(outputSample, true);
                                    this.outputEos = true;
                                    outputSample = MediaSample.createEmpty(this.trackType);
                                } else if(-1 != requestEndUs && bufferInfo.presentationTimeUs < requestEndUs) {
                                    // before the requested time, drop it
                                    this.releaseSample(outputSample, true);
                                    outputSample = MediaSample.EMPTY;
                                } else {
                                    // A frame at or after the request is released for rendering at
                                    // once, or kept while rendering is false.
                                    this.releaseSample(outputSample, false);
                                }
                            }
                        } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            this.outputWaitStartUs = -1;
                            MediaFormat newFormat = this.decoder.getOutputFormat();

                            if(this.trackType == SampleType.AUDIO) {
                                // Audio channel count and sample rate come from the new output
                                // format, not from the extractor.
                                this.channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                this.sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                // A raw bit depth read in start also sets bytesPerSample and is
                                // copied into the format passed to the sink.
                                if(-1 != this.bitsPerSample) {
                                    // For example, 16 bits per sample gives 2 bytes. Without a raw
                                    // bit depth from the input format, bytesPerSample stays at its
                                    // default of 2.
                                    this.bytesPerSample = this.bitsPerSample / 8;
                                    newFormat.setInteger("bit-width", this.bitsPerSample);
                                }
                            }

                            // notify the sink of the new output format
                            if(this.outputSink != null) {
                                this.outputSink.setFormat(newFormat);
                            }
                        } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // Buffer changes count as progress, so the output timer is reset.
                            this.outputWaitStartUs = -1;
                        } else {
                            // Output waits time out after 2 s without progress and also set
                            // inputTimedOut, stopping later passes.
                            final long nowUs = System.nanoTime()  / 1000;
                            if(this.outputWaitStartUs == -1){
                                this.outputWaitStartUs = nowUs;
                            }
                            final long duration = nowUs - this.outputWaitStartUs;
                            if(duration >= 2 * 1000 * 1000) {
                                this.inputTimedOut = true;
                                throw new IOException("Dequeue output buffer timed out: " + duration + "us, eEOS[" + this.eosRetries + "]:" + this.inputEos);
                            }
                            // After input end-of-stream, more than 20 empty polls end the output
                            // with an empty typed sample.
                            if(this.inputEos){
                                this.eosRetries++;
                                if(this.eosRetries > 20){
                                    this.outputEos = true;
                                    outputSample = MediaSample.createEmpty(this.trackType);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // A sample with a buffer ends the loop even if the output has not ended.
            if(outputSample.hasBuffer()) {
                break;
            }
            // Cancelling clears both timers so the next call starts fresh.
            if(requestCancel != null && requestCancel.get()) {
                this.inputWaitStartUs = -1;
                this.outputWaitStartUs = -1;
                break;
            }
            SystemClock.sleep(0);
        } while (!outputSample.isEndOfStream() && !this.outputEos && !this.inputTimedOut);
        // At output end-of-stream, the bare EMPTY is replaced by a typed empty sample for the
        // caller.
        if(this.outputEos && !outputSample.hasBuffer()){
            outputSample = MediaSample.createEmpty(this.trackType);
        }
        return outputSample;
    }

    // NOTE: the sample's trackIndex is changed once its buffer is released
    private void releaseSample(final MediaSample target, final boolean discard) {
        if(target instanceof MediaSample.VideoSample) {
            final int trackIndex = target.trackIndex;
            // A buffer already handed back is skipped, so repeated calls are harmless.
            if(TrackFrameDecoder.ENCODE_INDEX_EMPTY == trackIndex) {
            } else if(discard) {
                // Discarding returns the buffer without display and marks the sample.
                this.decoder.discardOutputBuffer(trackIndex);
                target.trackIndex = TrackFrameDecoder.ENCODE_INDEX_EMPTY;
            } else if(this.rendering){
                // While rendering, the buffer is released for display unless its timestamp equals
                // the last rendered one.
                final boolean render;
                // render only when the timestamp differs from the last rendered one
                render = !(this.lastRenderedUs == target.info.presentationTimeUs);
                this.decoder.releaseOutputBuffer(trackIndex, render);
                target.trackIndex = TrackFrameDecoder.ENCODE_INDEX_EMPTY;
                if(render) {
                    this.lastRenderedUs = target.info.presentationTimeUs;
                }
                // The sink is stopped only after a non-empty buffer was actually rendered.
                if(render && target.info.size > 0) {
                    this.outputSink.stop();
                }
            }
        }
    }
}
