package com.torletro.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.torletro.media.MediaCodecCompat;
import com.torletro.media.MediaMuxerWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the video frames of a range of a file in reverse order into an MP4 (H.264 at outputWidth
 * x outputHeight, no sound): the last frame of the range first, at time 0, each frame at the range
 * end less its own time. The range is trimStart..trimEnd narrowed to startTime..endTime, in
 * microseconds. Frames are decoded from the sync frame before them: at high speed each group of
 * pictures once, its frames kept until they are written; at low speed (lowSpeed) one frame at a
 * time, decoding its group again for each, which needs the memory of one frame only. Runs as a
 * thread like ConvertWorker, with the same status and licence rule; the listener hears of the
 * progress (0..100) and of the end.
 */
public class ReverseWorker extends ConvertWorker {
    private static final String TAG = ReverseWorker.class.getSimpleName();
    private static final long TIMEOUT_US = 10000L;

    public interface Listener {
        void onStateChanged(ReverseWorker worker);

        void onProgress(int progress);
    }

    public int outputWidth;
    public int outputHeight;
    public long trimStart;
    public long startTime;
    public long trimEnd;
    public long endTime;
    public boolean lowSpeed;
    public volatile Listener listener;

    private int progress = -1;
    private MediaMuxerWrapper muxer;
    private int muxerTrack = -1;

    /** A decoded frame: its time and its bytes in the decoder's format. */
    private static final class Frame {
        final long timeUs;
        final byte[] data;
        final MediaFormat format;

        Frame(long timeUs, byte[] data, MediaFormat format) {
            this.timeUs = timeUs;
            this.data = data;
            this.format = format;
        }
    }

    /** The reversal; a frame kept too many, which a long group of pictures can hold, is an error. */
    @Override
    Status work() throws IOException, InterruptedException {
        try {
            return reverse();
        } catch (OutOfMemoryError e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    void notifyStateChanged() {
        Listener l = listener;
        if (l != null) {
            l.onStateChanged(this);
        }
    }

    private Status reverse() throws IOException, InterruptedException {
        final long from = Math.max(trimStart, startTime);
        final long to = Math.min(trimEnd, endTime);
        if (to <= from) throw new IOException("Empty range " + from + " ~ " + to + ": " + inputPath);
        MediaExtractor extractor = openInput();
        MediaCodecCompat encoder = null;
        boolean muxerStarted = false;
        try {
            int trackIndex = findTrack(extractor, true);
            if (trackIndex < 0) throw new IOException("No video track: " + inputPath);
            extractor.selectTrack(trackIndex);
            MediaFormat inFormat = extractor.getTrackFormat(trackIndex);
            int width = (outputWidth > 0 ? outputWidth : inFormat.getInteger(MediaFormat.KEY_WIDTH)) & ~1;
            int height = (outputHeight > 0 ? outputHeight : inFormat.getInteger(MediaFormat.KEY_HEIGHT)) & ~1;
            if (!premium && (long) width * height > 1920L * 1088L) {
                return Status.STATUS_ERROR_INSUFFICIENT_LICENSE;
            }

            // The sample table: the sync frames up to the range end and the frames in the range,
            // read up to the first sync frame after the range, as frames stored after a later one
            // may still fall in it, and sorted by time. A stream starts with a sync frame, flagged
            // or not. Each sample is read, as some extractors advance by the sample last read.
            List<Long> syncs = new ArrayList<>();
            List<Long> frames = new ArrayList<>();
            ByteBuffer sample = ByteBuffer.allocate(inFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? inFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 4 << 20);
            long time;
            while ((time = extractor.getSampleTime()) >= 0) {
                if (isInterrupted()) throw new InterruptedException();
                boolean sync = syncs.isEmpty() || (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                if (time > to && sync) break;
                if (sync) syncs.add(time);
                if (time >= from && time <= to) frames.add(time);
                sample.clear();
                if (extractor.readSampleData(sample, 0) < 0 || !extractor.advance()) break;
            }
            Collections.sort(frames);
            if (frames.isEmpty()) throw new IOException("No frame in range: " + inputPath);

            int fps = inFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            encoder = startEncoder(width, height, fps);
            new File(outputPath).delete();
            muxer = MediaMuxerWrapper.create(outputPath);

            // The groups from the last: each holds the range's frames from its sync frame on.
            int written = 0;
            int end = frames.size();
            for (int g = syncs.size() - 1; g >= 0 && end > 0; g--) {
                long sync = syncs.get(g);
                int begin = end;
                while (begin > 0 && frames.get(begin - 1) >= sync) begin--;
                if (begin == end) continue;
                if (lowSpeed) {
                    for (int i = end - 1; i >= begin; i--) {
                        List<Frame> decoded = decode(extractor, inFormat, sync, frames.get(i), frames.get(i));
                        for (Frame frame : decoded) {
                            muxerStarted |= write(encoder, frame, to, width, height);
                        }
                        reportProgress(++written * 100 / frames.size());
                    }
                } else {
                    List<Frame> decoded = decode(extractor, inFormat, sync, frames.get(begin), frames.get(end - 1));
                    for (int i = decoded.size() - 1; i >= 0; i--) {
                        muxerStarted |= write(encoder, decoded.get(i), to, width, height);
                        decoded.set(i, null);
                        reportProgress(++written * 100 / frames.size());
                    }
                }
                end = begin;
            }
            int index = waitInput(encoder);
            encoder.queueInputBuffer(index, 0, 0, to - from, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            muxerStarted |= drain(encoder, true);
            reportProgress(100);
            return Status.STATUS_SUCCESS;
        } finally {
            extractor.release();
            if (encoder != null) release(encoder);
            if (muxer != null) {
                try {
                    if (muxerStarted) muxer.stop();
                } finally {
                    muxer.release();
                }
                muxer = null;
            }
        }
    }

    /**
     * Decodes from the sync frame at syncUs up to the next sync frame after lastUs and keeps the
     * frames from firstUs on, in time order. A decoder of its own each time, so that every pass
     * starts clean.
     */
    private List<Frame> decode(MediaExtractor extractor, MediaFormat inFormat, long syncUs, long firstUs, long lastUs)
            throws IOException, InterruptedException {
        List<Frame> kept = new ArrayList<>();
        MediaCodecCompat decoder = MediaCodecCompat.createDecoder(inFormat.getString(MediaFormat.KEY_MIME), false);
        try {
            decoder.configure(inFormat, null, 0);
            decoder.start();
            extractor.seekTo(syncUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaFormat frameFormat = inFormat;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (isInterrupted()) throw new InterruptedException();
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.inputBuffers[index];
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        long time = extractor.getSampleTime();
                        if (size < 0 || (time > lastUs && (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0)) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    frameFormat = decoder.getOutputFormat();
                } else if (index >= 0) {
                    if (info.size > 0 && info.presentationTimeUs >= firstUs && info.presentationTimeUs <= lastUs) {
                        ByteBuffer output = decoder.outputBuffers[index];
                        byte[] data = new byte[info.size];
                        output.position(info.offset);
                        output.get(data, 0, info.size);
                        kept.add(new Frame(info.presentationTimeUs, data, frameFormat));
                    }
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return kept;
                    }
                }
            }
        } finally {
            release(decoder);
        }
    }

    /** Encodes one frame at its reversed time and writes what the encoder has ready. */
    private boolean write(MediaCodecCompat encoder, Frame frame, long endUs, int width, int height)
            throws IOException, InterruptedException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, frame.data.length, endUs - frame.timeUs, 0);
        encodeFrame(encoder, ByteBuffer.wrap(frame.data), info, frame.format, width, height);
        return drain(encoder, false);
    }

    /**
     * Writes the encoder's output to the muxer, which starts with the encoder's format; until the
     * end of stream when last is set. Returns whether the muxer runs.
     */
    private boolean drain(MediaCodecCompat encoder, boolean last) throws InterruptedException {
        MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
        for (int tries = 0; tries < 1000; ) {
            if (isInterrupted()) throw new InterruptedException();
            int index = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxerTrack = muxer.addTrack(encoder.getOutputFormat());
                muxer.mediaMuxer.start();
            } else if (index >= 0) {
                if ((encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) encoded.size = 0;
                if (encoded.size > 0 && muxerTrack >= 0) {
                    ByteBuffer data = encoder.outputBuffers[index];
                    data.limit(encoded.offset + encoded.size).position(encoded.offset);
                    muxer.writeSampleData(muxerTrack, data, encoded);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            } else if (!last) {
                break;
            } else {
                tries++;
            }
        }
        return muxerTrack >= 0;
    }

    private void reportProgress(int percent) {
        if (percent > progress) {
            progress = percent;
            Listener l = listener;
            if (l != null) l.onProgress(percent);
        }
    }
}
