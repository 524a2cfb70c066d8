package com.torletro.cesar.glrender;

import android.view.Surface;

import com.torletro.media.MediaCodecCompat;

/**
 * Draws the render graph into an encoder's input surface: each frame goes to the encoder once,
 * stamped with the presentation time the engine set for it.
 */
public class EncoderRenderer extends SurfaceRenderer {
    private final Surface surface;
    private long encodedTimeUs = -1;

    public EncoderRenderer(Surface surface) {
        super(null, surface, "EncoderRenderer");
        this.surface = surface;
    }

    /**
     * A frame drawn before the first time was set, or drawn again for the time last encoded, is
     * not encoded.
     */
    @Override
    protected void onFrameEnd() {
        long timeUs = presentationTime;
        if (timeUs < 0 || timeUs == encodedTimeUs) {
            return;
        }
        encodedTimeUs = timeUs;
        egl.setPresentationTime(timeUs * 1000L);
        egl.swap();
        MediaCodecCompat.SurfaceInputSource.onFrameRendered(surface, timeUs);
    }
}
