package com.torletro.cesar.exception;

/**
 * No encoder of the device takes the asked output format.
 */
public class EncoderException extends RuntimeException {
    public EncoderException(String message) {
        super(message);
    }
}
