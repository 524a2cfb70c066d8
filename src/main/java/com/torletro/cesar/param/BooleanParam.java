/*
 * Wraps one flag as a shader parameter. createBinding turns it into a handler that uploads 1.0 or
 * 0.0 to the float uniform named by getUniformName. copy duplicates the flag through the private
 * copy constructor, and describe prints it for logs.
 */
package com.torletro.cesar.param;

import android.opengl.GLES20;

public class BooleanParam extends Param {
    private static final String TAG2 = BooleanParam.class.getSimpleName();

    /**
     * A one-element array, so the flag can be changed in place through a final public reference.
     */
    public final boolean[] value2 = {false};

    private BooleanParam(BooleanParam other) {
        super(other);
        this.value2[0] = other.value2[0];
    }

    public BooleanParam(boolean value, int glfxType) {
        super(glfxType);
        this.value2[0] = value;
    }

    public BooleanParam() {
        // The no-argument form starts the flag as true and uses BOOLEAN's type code.
        this(true, ParamType.BOOLEAN.typeCode);
    }

    @Override
    public final ParamType getType() {
        return ParamType.BOOLEAN;
    }

    @Override
    public final ProgramHandler createBinding() {
        ProgramHandler handler = new ProgramHandler(getUniformName()) {
            // passed to the shader as 1.0 or 0.0
            float value = BooleanParam.this.value2[0] ? 1.0f : 0.0f;

            @Override
            public void bindUniform(int targetProgId) {
                int singleUniformHandle = GLES20.glGetUniformLocation(targetProgId, name);
                // value was read once when createBinding ran, so later writes to value2 reach the
                // shader only through a new binding.
                GLES20.glUniform1f(singleUniformHandle, value);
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
        Param a = new BooleanParam(this);
        return a;
    }

    @Override
    public final String describe() {
        String result = "";
        int space = 2;
        // The loop runs exactly twice (space 2 and 1 pass, 0 fails), so the text always starts
        // with "..".
        while (space-- > 0) {
            result += ".";
        }
        result += "[GLFXParamBool(" + glfxType + ") " + name + ", value " + value2[0] + "]";
        return result;
    }

}
