/*
 * Shader parameter that picks one of a fixed list of string options, stored as an index that
 * setIndex clamps into range. Its binding uploads the index as an integer uniform and, when the
 * interpolator name is not NONE's, maps animation progress onto an index.
 */
package com.torletro.cesar.param;

import android.opengl.GLES20;

public class SelectionParam extends Param
{
    private static final String TAG;
    /**
     * One-element array holding the selected position in options.
     */
    public final int[] index;
    public final String[] options;
    
    public SelectionParam(final int index, final String[] options, final int glfxTypeCode) {
        super(glfxTypeCode);
        this.index = new int[] {
            0
        };
        // The options array is stored by reference and shared with copies.
        this.options = options;
        this.setIndex(index);
    }
    
    private SelectionParam(final SelectionParam other) {
        super(other);
        this.index = new int[] {
            0
        };
        this.options = other.options;
        this.index[0] = other.index[0];
    }
    
    @Override
    public final ParamType getType() {
        return ParamType.SELECTION;
    }
    
    /**
     * Clamps to the range 0 to options.length - 1 inclusive. With 3 options, 7 becomes 2 and -2
     * becomes 0.
     */
    public final void setIndex(final int index) {
        if (index >= this.options.length) {
            this.index[0] = this.options.length - 1;
        }
        else if (index < 0) {
            this.index[0] = 0;
        }
        else {
            this.index[0] = index;
        }
    }
    
    public final String getSelectedValue() {
        return this.options[this.index[0]];
    }
    
    @Override
    public final ProgramHandler createBinding() {
        return new ProgramHandler(this.getUniformName()) {
            // The index and option count are captured when the binding is created, so later
            // setIndex calls do not affect existing bindings.
            private int current = SelectionParam.this.index[0];
            private int count = SelectionParam.this.options.length;
            
            @Override
            public final void bindUniform(final int program) {
                // The uniform location is looked up by name on every bind.
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, this.name), this.current);
            }
            
            @Override
            public final void setProgress(final float progress) {
                if (!SelectionParam.this.getInterpolatorName().equals(InterpolatorType.NONE.toString())) {
                    // Example with 4 options: progress 0.6 gives round(2.4) = 2, progress 1.0
                    // gives 4 and is clamped to 3, and negative progress gives 0.
                    final int round = Math.round(this.count * progress);
                    if (round >= this.count) {
                        this.current = this.count - 1;
                    }
                    else if (round < 0) {
                        this.current = 0;
                    }
                    else {
                        this.current = round;
                    }
                }
            }
            
            @Override
            public final void release() {
            }
            
            @Override
            public final void prepare(final boolean async) {
            }
        };
    }
    
    @Override
    public final Param copy() {
        return new SelectionParam(this);
    }
    
    @Override
    public final String describe() {
        String s = "";
        // Builds a two-dot prefix for the description line.
        for (int i = 0; i < 2; ++i) {
            s += ".";
        }
        return String.valueOf(s) + "[GLFXParamSelection(" + this.glfxType + ") " + this.name + ", value " + this.options[this.index[0]] + "]";
    }
    
    static {
        TAG = SelectionParam.class.getSimpleName();
    }
}
