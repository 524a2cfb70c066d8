/*
 * Records the presentation time of each sample written through a MediaMuxer, grouped by the
 * track's MIME type, while the Robolectric shadow still does the adding and writing. Adding a
 * track links its muxer handle and index to a MIME type and starts an empty time list. Each write
 * then finds the list through that link. A track must be added before samples are written to it.
 */
package com.torletro.cesar.media;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test muxer: on top of Robolectric's MediaMuxer stand-in, which writes the samples' bytes one
 * after another, records the presentation times written to each track by its MIME type.
 */
@Implements(MediaMuxer.class)
public class SampleMuxer extends ShadowMediaMuxer {
    /**
     * Keyed by MIME type, so a second track with the same type replaces the first one's list. The
     * map is static and shared by every muxer.
     */
    public static final Map<String, List<Long>> samples = new ConcurrentHashMap<String, List<Long>>();
    /**
     * The key joins the muxer handle and the track index, such as "7/0", so equal indexes on
     * different muxers stay apart.
     */
    private static final Map<String, String> tracks = new ConcurrentHashMap<String, String>();

    @Implementation
    protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        // Takes the value at the position of "mime" among the keys. The format must carry that
        // key, or the index is -1.
        String mime = (String) values[Arrays.asList(keys).indexOf("mime")];
        tracks.put(muxer + "/" + track, mime);
        samples.put(mime, new CopyOnWriteArrayList<Long>());
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
        // The bytes are written before the time is recorded.
        ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        samples.get(tracks.get(muxer + "/" + track)).add(timeUs);
    }
}
