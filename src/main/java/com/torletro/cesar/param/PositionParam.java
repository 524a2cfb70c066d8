/*
 * Holds a 2D point and gives it to a shader as a vec2. createBinding snapshots x and y into a
 * handler whose bindUniform uploads them. That handler's setProgress leaves them unchanged, so the
 * point does not animate. copy and describe use the same two one-element arrays.
 */
package com.torletro.cesar.param;

import android.opengl.GLES20;

public class PositionParam extends Param {
    private static final String TAG7 = PositionParam.class.getSimpleName();

    /**
     * The x value.
     */
    final public float[] x = {0};
    /**
     * The y value.
     */
    final public float[] y = {0};

    public PositionParam(float x, float y, int glfxType) {
        super(glfxType);
        this.x[0] = x;
        this.y[0] = y;
    }

    private PositionParam(PositionParam other) {
        super(other);
        this.x[0] = other.x[0];
        this.y[0] = other.y[0];
    }

    @Override
    public final ParamType getType() {
        return ParamType.POSITION;
    }

    @Override
    public final ProgramHandler createBinding() {
        ProgramHandler handler = new ProgramHandler(getUniformName()) {
            // Read once, when the handler is built; later writes to x[0] or y[0] reach the shader
            // only through a new binding.
            float x = PositionParam.this.x[0];
            float y = PositionParam.this.y[0];

            @Override
            public void bindUniform(int targetProgId) {
                int singleUniformHandle = GLES20.glGetUniformLocation(targetProgId, name);
                GLES20.glUniform2f(singleUniformHandle, x, y);
            }

            @Override
            public void release() {
                // no release
            }

            @Override
            public void prepare(boolean async) {
                // no effect
            }

            @Override
            public void setProgress(float percent) {
                // keep as constant "x,y"
            }
        };

        return handler;
    }

    @Override
    public final Param copy() {
        Param a = new PositionParam(this);
        return a;
    }

    @Override
    public final String describe() {
        String result = "";
        int space = 2;
        while (space-- > 0) {
            result += ".";
        }
        // Uses the same two-dot prefix as the other parameters, giving text such as
        // "..[GLFXParamPosition(type) name, value (0.5, 0.5)]".
        result += "[GLFXParamPosition(" + glfxType + ") " + name + ", value (" + x[0] + ", " + y[0] + ")]";
        return result;
    }

}
