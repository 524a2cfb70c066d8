/*
 * Stores a color as four integer channels and feeds it to a shader as a vec4 of normalized floats.
 * createBinding snapshots and scales the channels into a handler, whose setProgress can fade them
 * when an interpolator is set. copy and describe work on the same four one-element arrays.
 */
package com.torletro.cesar.param;

import android.opengl.GLES20;
import android.util.Log;

public class ColorParam extends Param {
    private static final String TAG4 = ColorParam.class.getSimpleName();

    /**
     * Alpha value, the transparency value for this color.
     */
    final public int[] alpha = {0};
    /**
     * The red value.
     */
    final public int[] red = {0};
    /**
     * The green value.
     */
    final public int[] green = {0};
    /**
     * The blue value.
     */
    final public int[] blue = {0};

    /**
     * Channels are taken in alpha, red, green, blue order; values from 0 to 255 become 0.0 to 1.0
     * in the shader.
     */
    public ColorParam(int alpha, int red, int green, int blue, int glfxType) {
        super(glfxType);
        this.alpha[0] = alpha;
        this.red[0] = red;
        this.green[0] = green;
        this.blue[0] = blue;
    }

    private ColorParam(ColorParam other) {
        super(other);
        this.alpha[0] = other.alpha[0];
        this.red[0] = other.red[0];
        this.green[0] = other.green[0];
        this.blue[0] = other.blue[0];
    }

    public ColorParam() {
        // Every channel is 255, so the default color binds as (1, 1, 1, 1).
        this(255, 255, 255, 255, ParamType.COLOR.typeCode);
    }

    @Override
    public final ParamType getType() {
        return ParamType.COLOR;
    }

    @Override
    public final ProgramHandler createBinding() {
        ProgramHandler handler = new ProgramHandler(getUniformName()) {
            // Divides by 255.0f, so 128 gives about 0.502; the values are captured once, when the
            // handler is built.
            float alpha = ColorParam.this.alpha[0] / 255.0f;
            float red = ColorParam.this.red[0] / 255.0f;
            float green = ColorParam.this.green[0] / 255.0f;
            float blue = ColorParam.this.blue[0] / 255.0f;

            @Override
            public void bindUniform(int targetProgId) {
                int singleUniformHandle = GLES20.glGetUniformLocation(targetProgId, name);
                // Uploaded as red, green, blue, alpha, although the fields and the constructor put
                // alpha first.
                GLES20.glUniform4f(singleUniformHandle, red, green, blue, alpha);
            }

            @Override
            public void release() {
                // no release
            }

            @Override
            public void prepare(boolean async) {
                // keep as constant "r,g,b,a"
            }

            @Override
            public void setProgress(float percent) {
                // Skipped when the interpolator name equals NONE's string, which leaves the color
                // fixed.
                if (!ColorParam.this.getInterpolatorName().equals(InterpolatorType.NONE.toString())) {
                    Log.d(TAG4, "setProgress: progress=" + percent);
                    // Scales the handler's own floats, not the param's arrays, and each call
                    // multiplies the current values again: two calls at 0.5 turn 1.0 into 0.25.
                    alpha *= percent;
                    red *= percent;
                    green *= percent;
                    blue *= percent;
                }
            }
        };

        return handler;
    }

    @Override
    public final Param copy() {
        Param a = new ColorParam(this);
        return a;
    }

    @Override
    public final String describe() {
        String result = "";
        int space = 2;
        while (space-- > 0) {
            result += ".";
        }
        result += "[GLFXParamColor(" + glfxType + ") " + name +
                ", value (" + alpha[0] + ", " + red[0] + ", " + green[0] + ", " + blue[0] + ")]";
        return result;
    }

}
