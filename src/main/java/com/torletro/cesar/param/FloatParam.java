/*
 * Models a float shader parameter that can be animated linearly. createBinding snapshots current,
 * scale and offset into a handler that uploads one float. When an interpolator is set, the
 * handler's setProgress replaces that value with offset plus scale times progress. minValue and
 * maxValue are optional bounds, and checkVisualValue requires both before a visual value may be
 * used.
 */
package com.torletro.cesar.param;

import android.opengl.GLES20;

public class FloatParam extends Param {
    private static final String TAG5 = FloatParam.class.getSimpleName();

    /**
     * The scale parameter for visual value to current value.
     */
    public float scale;
    /**
     * The offset parameter for visual value to current value.
     */
    public float offset;
    /**
     * The current value.
     */
    final public float[] current = {0.0f};
    /**
     * Optional minimum value. Only used for visualizing value.
     */
    public java.lang.Integer minValue = null;
    /**
     * Optional maximum value. Only used for visualizing value.
     */
    public java.lang.Integer maxValue = null;

    /**
     * typeCode goes to the base class as the GLFX type; the three-argument form passes FLOAT's
     * code.
     */
    public FloatParam(float scale, float offset, float current, int typeCode) {
        super(typeCode);
        this.scale = scale;
        this.offset = offset;
        this.current[0] = current;
    }

    private FloatParam(FloatParam other) {
        super(other);
        this.scale = other.scale;
        this.offset = other.offset;
        this.current[0] = other.current[0];
        // The optional bounds are carried over too, so a copy keeps the same visual range as the
        // original.
        this.minValue = other.minValue;
        this.maxValue = other.maxValue;
    }

    /**
     * Instantiates a new float parameter.
     */
    public FloatParam(float scale, float offset, float current) {
        this(scale, offset, current, ParamType.FLOAT.typeCode);
    }

    @Override
    public final ParamType getType() {
        return ParamType.FLOAT;
    }

    /**
     * Check the condition to fetch visual value.
     */
    public final void checkVisualValue() {
        // Throws unless both bounds are set and isLocked() returns true; for example, minValue 0
        // with maxValue null fails even when locked.
        if (minValue == null || maxValue == null || !isLocked()) {
            throw new IllegalStateException("This GLFX Parameter cannot set visual value. [" + isLocked() + "] " + minValue + " ~ " + maxValue);
        }
    }

    @Override
    public final ProgramHandler createBinding() {
        ProgramHandler handler = new ProgramHandler(getUniformName()) {
            // Captured once, when the handler is created; setProgress later changes only this
            // handler's copy, never current[0].
            float current = FloatParam.this.current[0];
            float scale = FloatParam.this.scale;
            float offset = FloatParam.this.offset;

            @Override
            public void bindUniform(int targetProgId) {
                int singleUniformHandle = GLES20.glGetUniformLocation(targetProgId, name);
                GLES20.glUniform1f(singleUniformHandle, current);
            }

            @Override
            public void release() {
                // no named object
            }

            @Override
            public void prepare(boolean async) {
                // no effect
            }

            @Override
            public void setProgress(float percent) {
                // linear animator
                if (!FloatParam.this.getInterpolatorName().equals(InterpolatorType.NONE.toString())) {
                    // With offset 0.2, scale 0.6 and percent 0.5 the value becomes 0.2 + 0.3 =
                    // 0.5; percent 0 gives offset, and percent 1 gives offset plus scale.
                    float interval = scale * percent;
                    current = offset + interval;
                }
            }
        };

        return handler;
    }

    @Override
    public final Param copy() {
        Param a = new FloatParam(this);
        return a;
    }

    @Override
    public final String describe() {
        String result = "";
        int space = 2;
        while (space-- > 0) {
            result += ".";
        }
        // Prints current[0], which setProgress never writes, so the text shows the stored value
        // rather than an animated one.
        result += "[GLFXParamFloat(" + glfxType + ") " + name + ", value " + current[0] + "]";
        return result;
    }
}
