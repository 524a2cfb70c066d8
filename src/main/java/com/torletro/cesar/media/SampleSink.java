/*
 * Receiving end for media samples: it takes a format, accepts samples through writeSample or
 * exposes a Surface, and holds a Cut listener.
 */
package com.torletro.cesar.media;

import android.media.MediaFormat;
import android.view.Surface;

import com.torletro.cesar.model.Cut;

/**
 * To write a sample to the sink.
 */
public interface SampleSink {
    void start();

    void setFormat(MediaFormat format);

    Surface getSurface();

    void writeSample(MediaSample sample);

    void stop();

    void setListener(Cut listener);
    Cut  getListener();
}
