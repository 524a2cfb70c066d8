package com.torletro.cesar.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Test extractor: on top of Robolectric's MediaExtractor stand-in, which reads a registered
 * track's bytes but gives every sample time 0 and ignores seeks, a track whose format has a sample
 * size (KEY_MAX_INPUT_SIZE) and a constant KEY_BIT_RATE is read one sample at a time, each timed by
 * the bytes before it. Its sync samples are those at whole KEY_I_FRAME_INTERVAL seconds, or every
 * sample without that key; seekTo moves to the one before or after the time.
 */
@Implements(MediaExtractor.class)
public class TimedMediaExtractor extends ShadowMediaExtractor {

    private MediaFormat timedFormat() {
        int track = super.getSampleTrackIndex();
        if (track < 0) {
            return null;
        }
        MediaFormat format = super.getTrackFormat(track);
        return format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) && format.containsKey(MediaFormat.KEY_BIT_RATE)
                ? format : null;
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private int length() {
        List<Object> tracks = ReflectionHelpers.getField(this, "tracks");
        byte[] data = ReflectionHelpers.getField(tracks.get(super.getSampleTrackIndex()), "sampleData");
        return data.length;
    }

    private static long timeOf(MediaFormat format, long bytes) {
        return bytes * 8000000L / format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    private static boolean isSync(MediaFormat format, long timeUs) {
        return !format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)
                || timeUs % (format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * 1000000L) == 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        MediaFormat format = timedFormat();
        if (format == null) {
            return super.readSampleData(buffer, offset);
        }
        ByteBuffer sample = buffer.duplicate();
        sample.limit(Math.min(sample.capacity(), sample.position() + format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)));
        return super.readSampleData(sample.slice(), offset);
    }

    @Implementation
    protected long getSampleTime() {
        MediaFormat format = timedFormat();
        if (format == null) {
            return 0;
        }
        int position = positions()[super.getSampleTrackIndex()];
        return position < length() ? timeOf(format, position) : -1;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        MediaFormat format = timedFormat();
        if (format == null) {
            return;
        }
        int size = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        int before = -1;
        int after = -1;
        for (int position = 0; position < length(); position += size) {
            long sampleUs = timeOf(format, position);
            if (!isSync(format, sampleUs)) {
                continue;
            }
            if (sampleUs <= timeUs) {
                before = position;
            }
            if (sampleUs >= timeUs && after < 0) {
                after = position;
            }
        }
        if (after < 0) {
            after = length();
        }
        int target = mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && before >= 0 ? before : after;
        positions()[super.getSampleTrackIndex()] = target;
    }
}
