package com.torletro.media;

/**
 * Thrown when a codec cannot handle the asked format, or when the asked codec does not exist on
 * this device. Callers then fall back on another codec.
 */
public class UnsupportedCodecException extends Exception {
    public UnsupportedCodecException(String message) {
        super(message);
    }
}
