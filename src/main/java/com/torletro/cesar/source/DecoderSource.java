package com.torletro.cesar.source;

import com.torletro.cesar.media.SampleSink;
import com.torletro.cesar.media.TrackFrameDecoder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A cut's video or audio track decoded from its file into a SampleSink.
 */
public class DecoderSource extends DataSource {
    public final TrackFrameDecoder decoder;
    private volatile boolean ready;

    public DecoderSource(TrackFrameDecoder decoder) {
        this.decoder = decoder;
    }

    /** Starts decoding into sink; ready once the codec runs. */
    public void start(SampleSink sink, AtomicBoolean renderingFlag) throws IOException {
        decoder.start(sink, renderingFlag, new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        });
    }

    @Override
    public boolean isReady() {
        return ready;
    }
}
