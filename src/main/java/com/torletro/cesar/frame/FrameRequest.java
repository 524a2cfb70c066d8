package com.torletro.cesar.frame;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks a decoder for the frame shown in [startUs, endUs): the start is inclusive, the end
 * exclusive. keyFrame asks for a seek to a sync frame; previousSync picks the sync frame before
 * the start rather than the one after it. Setting cancelled stops the decoding.
 */
public final class FrameRequest {
    public final long startUs;
    public final long endUs;
    public final boolean keyFrame;
    public final boolean previousSync;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    private FrameRequest(long startUs, long endUs, boolean keyFrame, boolean previousSync) {
        this.startUs = startUs;
        this.endUs = endUs;
        this.keyFrame = keyFrame;
        this.previousSync = previousSync;
    }

    public static FrameRequest create(long startUs, long endUs, boolean keyFrame, boolean previousSync) {
        return new FrameRequest(startUs, endUs, keyFrame, previousSync);
    }
}
