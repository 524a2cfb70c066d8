/*
 * Supplies audio buffers one at a time and is told when the stream ends.
 */
package com.torletro.cesar.renderengine.audio;

public interface AudioBufferSource {
    AudioBuffer nextBuffer();

    void onEndOfStream();
}
