package com.torletro.cesar.glrender;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Locale;

/**
 * GL error logging and the texture-unit counter shared by the textures bound for one draw. Errors
 * are logged, never thrown; callers that must stop on an error check glGetError themselves.
 */
public final class GLLog {
    private static final String TAG = "GLLog";

    /**
     * Next free texture unit of the draw in progress, counted on the GL thread.
     */
    private static int textureUnit = 0;

    private GLLog() {
    }

    public static int getTextureUnit() {
        return textureUnit;
    }

    public static void setTextureUnit(int unit) {
        textureUnit = unit;
    }

    /**
     * Starts a draw: drops the errors left by earlier calls and hands out texture units from the
     * given one (0 before each glUseProgram).
     */
    public static void resetActiveTexture(int unit) {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            // drained
        }
        textureUnit = unit;
    }

    /**
     * Logs each pending GL error after the operation op, a format pattern for args.
     */
    public static void checkGlError(String op, Object... args) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = args.length == 0 ? op : String.format(Locale.US, op, args);
            Log.e(TAG, msg + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
