package com.torletro.cesar.glrender;

import android.opengl.GLES20;

import java.util.Map;

/**
 * Filter with one or more programs, each built from a pair of .glsl files in the effect's folder.
 * A subclass names its pairs in buildPrograms() and draws shape/program pairs in rendering().
 */
public abstract class GLFXProgramFilter extends EffectBase {

    /**
     * Names, without extension, of a vertex and a fragment shader file.
     */
    public static class ShaderPair {
        final String vertexName;
        final String fragmentName;

        public ShaderPair(String vertexName, String fragmentName) {
            this.vertexName = vertexName;
            this.fragmentName = fragmentName;
        }
    }

    private int[] mPrograms = new int[0];

    public GLFXProgramFilter(Map<String, Object> map) {
        super(map);
    }

    protected abstract void buildPrograms();

    /**
     * Builds one program per pair; the first is mProgramObject.
     */
    protected void buildPrograms(ShaderPair... pairs) {
        mPrograms = new int[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            mPrograms[i] = createProgram(pairs[i].vertexName, pairs[i].fragmentName);
        }
        mProgramObject = pairs.length > 0 ? mPrograms[0] : -1;
    }

    @Override
    protected final void buildProgram() {
        if (mProgramObject == -1) {
            buildPrograms();
        }
    }

    protected abstract void rendering(Map<String, Object> args);

    /**
     * Draws shape shapeIndex with program programIndex.
     */
    protected void rendering(Map<String, Object> args, int shapeIndex, int programIndex) {
        int program = mPrograms[programIndex];
        if (program == -1) {
            return;
        }
        GLLog.resetActiveTexture(0);
        GLES20.glUseProgram(program);
        bindInputs(program, args);
        mGLShapeList.get(shapeIndex).draw(program, (Boolean) args.get("renderToFBO"));
        GLLog.checkGlError("rendering %d/%d", shapeIndex, programIndex);
    }

    @Override
    public void drawRenderObj(Map<String, Object> args) {
        if (mProgramObject == -1) {
            return;
        }
        String renderMode = (String) args.get("renderMode");
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
        }
        rendering(args);
    }

    @Override
    public void release() {
        // mProgramObject, the first program, is deleted by EffectBase.
        for (int i = 1; i < mPrograms.length; i++) {
            if (mPrograms[i] != -1) {
                GLES20.glDeleteProgram(mPrograms[i]);
            }
        }
        mPrograms = new int[0];
        super.release();
    }
}
