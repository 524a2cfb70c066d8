/*
 * Draws one effect on the GL thread. init builds the shader program, allocates an output texture
 * and framebuffer sized to the view, and creates a binding for each param that has a uniform name.
 * For each frame, prepare turns the frame time into a progress value that every binding follows.
 * predrawRenderObj then records the framebuffer bound at frame start and reallocates the output if
 * the view size changed. drawRenderObj binds the target, the program, the params, the input
 * textures and the matrices, and draws each shape in list order. Subclasses replace the program
 * through buildProgram, add uniforms in setUniforms or add shapes, and release frees the bindings,
 * the program and the output.
 */
package com.torletro.cesar.glrender;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.ProgramHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter of one effect: draws its shapes with the program built from the effect's vertex.glsl and
 * fragment.glsl, binding the effect's params under their uniform names and its inputs as
 * u_texture0, u_texture1, ... into its own output texture or the current framebuffer.
 */
public class EffectBase implements GLFilter, ShapeModifier {
    private static final String TAG = EffectBase.class.getSimpleName();

    /**
     * Taken from the constructor map under the key mGLFX. It supplies the crop params, the shader
     * sources, the params and the resource name used in logs.
     */
    protected final EffectDefinition mGLFX;
    /**
     * Drawn in list order by drawRenderObj, and read or extended through the ShapeModifier
     * methods.
     */
    protected final List<GLShape> mGLShapeList = new ArrayList<GLShape>();
    /**
     * The binding of each param that has a uniform name, with its param.
     */
    protected final Map<ProgramHandler, Param> mHandlerMap = new LinkedHashMap<ProgramHandler, Param>();
    /**
     * -1 means there is no program, and drawRenderObj then returns without drawing. buildProgram
     * only builds while the value is -1, so a second init keeps the existing program.
     */
    protected int mProgramObject = -1;
    /**
     * -1 until init allocates the output and again after release. predrawRenderObj only resizes
     * once this is set.
     */
    protected int mOutFBObj = -1;
    protected int mOutFBTexID = -1;
    /**
     * Size of the output texture, set by init and later by predrawRenderObj when the view size
     * changes.
     */
    protected int mViewWidth;
    protected int mViewHeight;
    /**
     * Must be set before init, because createProgram reads it when building. A change after the
     * program exists has no effect, since the program is not rebuilt.
     */
    protected boolean mIsOESInput = false;
    /**
     * Framebuffer bound when the frame started, the target of a draw to the screen.
     */
    private int mPrimaryFramebuffer = 0;

    /**
     * The map must hold the EffectDefinition under the key mGLFX, because croppedPlane reads
     * params from it here.
     */
    public EffectBase(Map<String, Object> map) {
        mGLFX = (EffectDefinition) map.get("mGLFX");
        // A bare effect draws one cropped plane; the subclasses add their own shapes.
        if (getClass() == EffectBase.class) {
            mGLShapeList.add(croppedPlane());
        }
    }

    /**
     * A plane showing the part of the input that the crop params select.
     */
    protected final GLShape croppedPlane() {
        return new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build();
    }

    @Override
    public void setIsOESInput(boolean oesInput) {
        mIsOESInput = oesInput;
    }

    @Override
    public void init(Map<String, Object> args) {
        // viewWidth and viewHeight must be present, because unboxing a missing Integer throws. A
        // missing async counts as false.
        mViewWidth = (Integer) args.get("viewWidth");
        mViewHeight = (Integer) args.get("viewHeight");
        Boolean async = (Boolean) args.get("async");

        buildProgram();
        // The output texture is sized from mViewWidth and mViewHeight, so both must be read first.
        createOutputFrameBuffer();
        initHandler(async != null && async);
    }

    /**
     * Builds mProgramObject from the effect's vertex.glsl and fragment.glsl.
     */
    protected void buildProgram() {
        // This guard keeps an existing program across repeated init calls.
        if (mProgramObject == -1) {
            mProgramObject = createProgram("vertex", "fragment");
        }
    }

    /**
     * Compiles and links the named .glsl files of the effect's folder; -1 when either is missing
     * or fails.
     */
    protected final int createProgram(String vertexName, String fragmentName) {
        return createProgram(mGLFX, vertexName, fragmentName);
    }

    /**
     * The same from the folder of the effect source.
     */
    protected final int createProgram(EffectDefinition source, String vertexName, String fragmentName) {
        String vertexSource = source.loadShaderCode(vertexName + ".glsl");
        String fragmentSource = source.loadShaderCode(fragmentName + ".glsl");
        // A null source for either file ends the build with -1, and drawRenderObj then skips this
        // filter.
        if (vertexSource == null || fragmentSource == null) {
            Log.e(TAG, "createProgram: no shader " + vertexName + "/" + fragmentName + " in " + source.basePath);
            return -1;
        }
        // The extension line must come first in the shader source. The replace retypes every
        // declaration that starts with "uniform sampler2D u_texture", for example u_texture0 and
        // u_texture1.
        if (mIsOESInput) {
            // Camera and decoder frames come as external textures.
            fragmentSource = "#extension GL_OES_EGL_image_external : require\n"
                    + fragmentSource.replace("uniform sampler2D u_texture", "uniform samplerExternalOES u_texture");
        }
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // Linking is tried only when both shaders compiled. loadShader marks a failure with 0,
        // while program results use -1.
        int program = (vs == 0 || fs == 0) ? -1 : linkProgram(vs, fs);
        // Shaders are deleted after both linking and failure. A linked program keeps them
        // attached, so GL frees them together with the program.
        if (vs != 0) {
            GLES20.glDeleteShader(vs);
        }
        if (fs != 0) {
            GLES20.glDeleteShader(fs);
        }
        return program;
    }

    /**
     * Returns the shader, or 0 when it does not compile.
     */
    protected int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "loadShader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns the program, or -1 when it does not link.
     */
    protected int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure, and this maps it to -1, the class's marker for "no
        // program".
        if (program == 0) {
            return -1;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "linkProgram: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return -1;
        }
        return program;
    }

    /**
     * Creates an RGBA texture of the current view size with no initial data, plus a framebuffer
     * object. The texture is attached to the framebuffer only later, in bindFrameBuffer on each
     * draw.
     */
    private void createOutputFrameBuffer() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        mOutFBObj = ids[0];
        GLES20.glGenTextures(1, ids, 0);
        mOutFBTexID = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOutFBTexID);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering and edge clamping without mipmaps keep the texture complete in GLES 2.0
        // at any size, including sizes that are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinding keeps later texture calls from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLLog.checkGlError("createOutputFrameBuffer");
    }

    private void releaseOutputFrameBuffer() {
        // The -1 checks let this run after a resize and again at release without deleting a name
        // twice.
        if (mOutFBObj != -1) {
            GLES20.glDeleteFramebuffers(1, new int[] { mOutFBObj }, 0);
            mOutFBObj = -1;
        }
        if (mOutFBTexID != -1) {
            GLES20.glDeleteTextures(1, new int[] { mOutFBTexID }, 0);
            mOutFBTexID = -1;
        }
    }

    /**
     * Creates and prepares the binding of each param that has a uniform name.
     */
    protected void initHandler(boolean useVBOFlag) {
        // Bindings are made only once, so a repeated init keeps the existing ones together with
        // their prepared state.
        if (!mHandlerMap.isEmpty()) {
            return;
        }
        // The LinkedHashMap keeps the params' iteration order, so bindUniform later runs in that
        // same order.
        for (Param param : mGLFX.params.values()) {
            if (param.getUniformName() == null) {
                continue;
            }
            ProgramHandler handler = param.createBinding();
            // A null binding from createBinding leaves that param unbound.
            if (handler != null) {
                handler.prepare(useVBOFlag);
                mHandlerMap.put(handler, param);
            }
        }
    }

    protected void releaseParameterHandler() {
        for (ProgramHandler handler : mHandlerMap.keySet()) {
            handler.release();
        }
        // Clearing the map lets a later initHandler build fresh bindings.
        mHandlerMap.clear();
    }

    /**
     * Progress runs from progressStart at startTime to progressEnd at endTime; every binding
     * follows it.
     */
    @Override
    public void prepare(Map<String, Object> args) {
        float progress = progressOf(args);
        for (ProgramHandler handler : mHandlerMap.keySet()) {
            handler.setProgress(progress);
        }
    }

    /**
     * The progress of the prepare args' time.
     */
    protected static float progressOf(Map<String, Object> args) {
        // All five keys must be present, because unboxing a missing one throws.
        long startTime = (Long) args.get("startTime");
        long endTime = (Long) args.get("endTime");
        long timeUs = (Long) args.get("timeUs");
        float progressStart = (Float) args.get("progressStart");
        float progressEnd = (Float) args.get("progressEnd");
        // Example: startTime 0, endTime 2000000, timeUs 500000, progressStart 0.2 and progressEnd
        // 1 give 0.25, then 0.2 + 0.8 × 0.25 = 0.4. The value is not clamped, so a time outside
        // the range gives a value beyond the start or end progress.
        float progress = (float) (timeUs - startTime) / (float) (endTime - startTime);
        return progressStart + (progressEnd - progressStart) * progress;
    }

    /**
     * Called at the start of each frame: remembers the framebuffer the frame draws into, and
     * resizes the output texture to a new view size.
     */
    @Override
    public void predrawRenderObj(int viewWidth, int viewHeight) {
        int[] binding = new int[1];
        // The query runs before this filter binds its own framebuffer. A screen draw therefore
        // returns to whatever framebuffer the caller had bound, which need not be 0.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, binding, 0);
        mPrimaryFramebuffer = binding[0];
        // Resizing happens only once init has allocated the output. The old texture is freed and a
        // new empty one is made at the new size, so the previous content is lost.
        if (mOutFBObj != -1 && (viewWidth != mViewWidth || viewHeight != mViewHeight)) {
            mViewWidth = viewWidth;
            mViewHeight = viewHeight;
            releaseOutputFrameBuffer();
            createOutputFrameBuffer();
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> args) {
        // Without a program, for example after a failed shader build, nothing is drawn and the
        // current binding is left as it was.
        if (mProgramObject == -1) {
            return;
        }
        // Both renderToFBO and renderMode must be present in args.
        boolean renderToFBO = (Boolean) args.get("renderToFBO");
        String renderMode = (String) args.get("renderMode");
        // FBO mode first clears its own output to opaque black. Screen mode binds the frame-start
        // framebuffer without clearing. Any other mode draws into whatever is currently bound.
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
        }
        // Texture units restart at 0 for this draw, so the inputs take units 0, 1, and so on in
        // the order they are bound.
        GLLog.resetActiveTexture(0);
        GLES20.glUseProgram(mProgramObject);
        bindInputs(mProgramObject, args);
        // Subclass uniforms are set after the inputs, so a uniform set here with a name already
        // used by a param overrides the param's value.
        setUniforms(mProgramObject);
        for (GLShape shape : mGLShapeList) {
            shape.draw(mProgramObject, renderToFBO);
        }
        GLLog.checkGlError("drawRenderObj %s", mGLFX.resourceName);
    }

    /**
     * Binds the params, the input textures and the matrices to the program in use.
     */
    protected final void bindInputs(int program, Map<String, Object> args) {
        // All four arrays and both matrices must be present in args.
        String[] oesNameList = (String[]) args.get("oesNameList");
        int[] oesTexIDList = (int[]) args.get("oesTexIDList");
        String[] fboNameList = (String[]) args.get("fboNameList");
        int[] fboTexIDList = (int[]) args.get("fboTexIDList");
        for (ProgramHandler handler : mHandlerMap.keySet()) {
            handler.bindUniform(program);
        }
        // Each name pairs with the texture id at the same index, and extra entries on the longer
        // array are ignored. OES inputs take the lower texture units, and 2D inputs follow them.
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            attachOESTex(program, oesNameList[i], oesTexIDList[i]);
        }
        for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
            attach2DTex(program, fboNameList[i], fboTexIDList[i]);
        }
        // A location of -1 makes glUniformMatrix4fv ignore the call, so shaders that declare
        // neither matrix still draw.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_PMatrix"), 1, false, (float[]) args.get("projectionMatrix"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_VMatrix"), 1, false, (float[]) args.get("viewMatrix"), 0);
    }

    /**
     * Sets the uniforms of a subclass on the program in use, before the shapes are drawn.
     */
    protected void setUniforms(int program) {
    }

    protected void bindFrameBuffer(int frameBuffer, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        // The texture is reattached on every bind, so the attachment follows mOutFBTexID after a
        // resize.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLLog.checkGlError("bindFrameBuffer");
    }

    protected void bindPrimaryFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mPrimaryFramebuffer);
    }

    protected void attachOESTex(int program, String uniform, int texId) {
        attachTex(program, uniform, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
    }

    protected void attach2DTex(int program, String uniform, int texId) {
        attachTex(program, uniform, GLES20.GL_TEXTURE_2D, texId);
    }

    private static void attachTex(int program, String uniform, int target, int texId) {
        // Each call takes the next unit from the shared counter. For example, after
        // resetActiveTexture(0) two inputs get units 0 and 1, and their sampler uniforms are set
        // to 0 and 1.
        int unit = GLLog.getTextureUnit();
        GLLog.setTextureUnit(unit + 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, uniform), unit);
    }

    protected void debugLog(String msg) {
        Log.d(TAG, mGLFX.resourceName + ": " + msg);
    }

    @Override
    public int getOutFBTexID() {
        return mOutFBTexID;
    }

    @Override
    public void release() {
        // Bindings, the program and the output are released, but the shapes stay in the list.
        releaseParameterHandler();
        if (mProgramObject != -1) {
            GLES20.glDeleteProgram(mProgramObject);
            mProgramObject = -1;
        }
        releaseOutputFrameBuffer();
    }

    @Override
    public ShapeModifier asShapeModifier() {
        return this;
    }

    @Override
    public int shapeCount() {
        return mGLShapeList.size();
    }

    @Override
    public GLShape shapeAt(int index) {
        // An index outside 0 to shapeCount() - 1 throws.
        return mGLShapeList.get(index);
    }

    @Override
    public void addShape(GLShape shape) {
        // A shape added here is drawn after the existing ones on the next draw.
        mGLShapeList.add(shape);
    }
}
