package com.torletro.cesar.error;

/**
 * A GL call left an error code.
 */
public class GLException extends RuntimeException {
    public final int glError;

    public GLException(String message, int glError) {
        super(message + " (GL error 0x" + Integer.toHexString(glError) + ")");
        this.glError = glError;
    }
}
