/*
 * The integer form of an animatable parameter. createBinding snapshots current, scale and offset
 * into a handler that uploads one int uniform, and the handler's setProgress recomputes that value
 * linearly when an interpolator is set. scale and offset are final, so after construction only
 * current[0] and the optional bounds can change.
 */
package com.torletro.cesar.param;

import android.opengl.GLES20;

public class IntParam extends Param {
    private static final String TAG6 = IntParam.class.getSimpleName();

    /**
     * The scale parameter for visual value to current value.
     */
    public final int scale;
    /**
     * The offset parameter for visual value to current value.
     */
    public final int offset;
    /**
     * The current value.
     */
    final public int[] current = {0};
    /**
     * Optional minimum value. Only used for visualizing value.
     */
    public java.lang.Integer minValue = null;
    /**
     * Optional maximum value. Only used for visualizing value.
     */
    public java.lang.Integer maxValue = null;

    /**
     * getType always reports INT, while typeCode is passed through as given and describe prints
     * it.
     */
    public IntParam(int scale, int offset, int current, int typeCode) {
        super(typeCode);
        this.scale = scale;
        this.offset = offset;
        this.current[0] = current;
    }

    private IntParam(IntParam other) {
        super(other);
        this.scale = other.scale;
        this.offset = other.offset;
        this.current[0] = other.current[0];
        this.minValue = other.minValue;
        this.maxValue = other.maxValue;
    }

    @Override
    public final ParamType getType() {
        return ParamType.INT;
    }

    @Override
    public final ProgramHandler createBinding() {
        ProgramHandler handler = new ProgramHandler(getUniformName()) {
            int current = IntParam.this.current[0];
            int scale = IntParam.this.scale;
            int offset = IntParam.this.offset;

            @Override
            public void bindUniform(int targetProgId) {
                int singleUniformHandle = GLES20.glGetUniformLocation(targetProgId, name);
                // Uploaded with glUniform1i, so the shader variable has to be integer-typed.
                GLES20.glUniform1i(singleUniformHandle, current);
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
                if (!IntParam.this.getInterpolatorName().equals(InterpolatorType.NONE.toString())) {
                    // The float result is cast to int, which truncates toward zero: offset 10,
                    // scale 5, percent 0.5 gives 12.5, bound as 12; with offset -10 the result
                    // -7.5 becomes -7.
                    current = (int) (offset + scale * percent);
                }
            }
        };

        return handler;
    }

    @Override
    public final Param copy() {
        Param a = new IntParam(this);
        return a;
    }

    @Override
    public final String describe() {
        String result = "";
        int space = 2;
        while (space-- > 0) {
            result += ".";
        }
        result += "[GLFXParamInt(" + glfxType + ") " + name + ", value " + current[0] + "]";
        return result;
    }

}
