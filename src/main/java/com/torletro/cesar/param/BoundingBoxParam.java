/*
 * Holds the four bounds of a box and gives them to a shader as one vec4. createBinding snapshots
 * the values into a handler whose bindUniform looks up the uniform by name in the given program
 * and uploads them. copy and describe duplicate and print the same four one-element arrays.
 */
package com.torletro.cesar.param;

import android.opengl.GLES20;

public class BoundingBoxParam extends Param {
    private static final String TAG3 = BoundingBoxParam.class.getSimpleName();

    /**
     * Maximum Y.
     */
    float[] maxY = {0};
    /**
     * Maximum X.
     */
    float[] maxX = {0};
    /**
     * Minimum Y.
     */
    float[] minY = {0};
    /**
     * Minimum X.
     */
    float[] minX = {0};

    /**
     * Arguments come max before min and Y before X, the same order the vec4 uses later.
     */
    public BoundingBoxParam(float maxY, float maxX, float minY, float minX, int glfxType) {
        super(glfxType);
        this.maxY[0] = maxY;
        this.maxX[0] = maxX;
        this.minY[0] = minY;
        this.minX[0] = minX;
    }

    private BoundingBoxParam(BoundingBoxParam other) {
        super(other);
        this.maxY[0] = other.maxY[0];
        this.maxX[0] = other.maxX[0];
        this.minY[0] = other.minY[0];
        this.minX[0] = other.minX[0];
    }

    @Override
    public final ParamType getType() {
        return ParamType.BOUNDINGBOX;
    }

    @Override
    public final ProgramHandler createBinding() {
        ProgramHandler handler = new ProgramHandler(getUniformName()) {
            // The values are captured when the handler is built, so edits to the arrays afterwards
            // need a new binding to reach the shader.
            float maxY = BoundingBoxParam.this.maxY[0];
            float maxX = BoundingBoxParam.this.maxX[0];
            float minY = BoundingBoxParam.this.minY[0];
            float minX = BoundingBoxParam.this.minX[0];

            @Override
            public void bindUniform(int targetProgId) {
                int singleUniformHandle = GLES20.glGetUniformLocation(targetProgId, name);
                // The component order is (maxY, maxX, minY, minX), so the shader sees maxY in .x
                // and minX in .w.
                GLES20.glUniform4f(singleUniformHandle, maxY, maxX, minY, minX);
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
                // no effect
            }
        };

        return handler;
    }

    @Override
    public final Param copy() {
        Param a = new BoundingBoxParam(this);
        return a;
    }

    @Override
    public final String describe() {
        String result = "";
        int space = 2;
        while (space-- > 0) {
            result += ".";
        }
        // Prints the min corner, then the max corner, as (x, y) pairs, the reverse of the uniform
        // order; bounds of 0 to 1 on both axes print as (0.0, 0.0) ~ (1.0, 1.0).
        result += "[GLFXParamBoundingBox(" + glfxType + ") " + name + ", value (" + minX[0] + ", " + minY[0] + ") ~ (" + maxX[0] + ", " + maxY[0] + ")]";
        return result;
    }

}
