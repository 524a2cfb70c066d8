package com.torletro.cesar.glrender;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.error.GLException;
import com.torletro.cesar.glrender.GLRenderObj.RenderTarget;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FrameSource;
import com.torletro.cesar.param.FrameTexture;
import com.torletro.cesar.param.PixelFrameTexture;
import com.torletro.cesar.renderengine.RenderErrorReporter;
import com.torletro.cesar.renderengine.TimelineRenderer;
import com.torletro.media.opengl.OffscreenBuffer;
import com.torletro.media.video.TextureDrawer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

/**
 * @brief 呼叫 {@link #start()} 後會啟動一個背景的執行緒，用以
 *        從 <code>frameSource</code> 取得影格資料並配合呼叫
 *        {@link #setRenderObjs(List)} 取得的效果鏈轉換
 *        其所表示的影像。
 */
public abstract class GLRenderer extends Thread
        implements TimelineRenderer.RendererFactory {

    /**
     * Camera at z = 2 looking at the origin with +Y up. Renderers copy this shared array before
     * flipping it, so it is never modified after this block.
     */
    public static final float[] VIEW_MATRIX = new float[16]; // view matrix shared by all renderers
    static {        
        // Set the camera position (View matrix)
        Matrix.setLookAtM(VIEW_MATRIX, 0, 0.0f, 0.0f, 2f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
    }

    /**
     * Reset to 0 by every constructor, and otherwise read and written only through the
     * synchronized static accessors.
     */
    private static int sRenderId = 0;

    protected static void trace() {
    }

    /**
     * Render state.
     */
    public enum RenderMode {
        CONTINUOUS,     /**< 連續顯示最新的影像 */
        ON_DEMAND;      /**< 在 <code>frameSource</code> 提供新影像或 {@link #requestRender()} 呼叫後轉換並顯示最新影像 */
    }

    /**
     * Callbacks about rendered frames.
     */
    public interface RenderListener {
        /**
         * Callback invoked once, after the first frame is rendered.
         */
        void onRendered();
        
        /**
         * Callback invoked after a frame is rendered
         * @param width frame width
         * @param height frame height
         * @param presentationTime Get the timestamp associated with the frame.
         */
        void onFrameRendered(int width, int height, long presentationTime);
        
        /**
         * Callback invoked after preview frame rendered
         * @param costTime Render time in milliseconds, or -1 on error.
         */
        void onCostTime(long costTime);
    }
    
    public RenderListener listener;
    protected boolean ready;

    protected final String name;

    final RenderObjManager renderObjManager;

    final ArrayList<GLRenderObj> renderObjs = new ArrayList<GLRenderObj>();
    FrameSource frameSource;
    
    // variables below are for tasks that need to be done on rendering thread
    private final ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
    public final Object taskLock = new Object();
    private boolean needsRender;
    
    final Object renderLock = new Object();
    
    /*
     * Variables below are shared among rendering thread and other threads.
     */
    protected long presentationTime = -1;             
    public RenderMode renderMode = RenderMode.CONTINUOUS;
    private int configWidth = -1, configHeight = -1;
    protected int renderWidth, renderHeight;

    
    private boolean sizeChanged;

    public boolean flipY;
    
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];

    private OffscreenBuffer offscreen;

    private boolean started;

    private boolean stopped;

    public GLRenderer(FrameSource frameSource, String name) {
        this.name = name;
        this.renderObjManager = new RenderObjManager();
        this.frameSource = frameSource;
        this.needsRender = false;

        // Each new renderer resets the shared render id, whatever earlier renderers set.
        sRenderId = 0;

        setPriority(Thread.MAX_PRIORITY);
        setName(name);
    }
    
    public void setSurfaceTexture(SurfaceTexture st) {
    }

    public void setOutputSurface(Surface surface) {
    }
    
    /**
     * Initialize OpenGL ES context.
     */
    protected abstract void initGl();
    
    /**
     * Called before renderer draw, default empty implement.
     */
    protected void onBeforeDraw() {
    }
    
    /**
     * Called after renderer draw, default empty implement.
     */
    protected void onAfterDraw() {
    }
    
    /**
     * Called when render frame callback.
     */
    protected abstract void onFrameEnd();
    
    /**
     * Release context.
     */
    protected abstract void release();

    /** Set the number representing the effect rendering state. */
    public static synchronized void setRenderId(int id) {
        sRenderId = id;
    }

    /**
     * op is a format pattern for args, so a literal percent sign in it must be written as %%. Only
     * one pending GL error is read per call, and a non-zero code becomes a GLException.
     */
    public static void checkGlError(String op, Object... args) {
        int error = android.opengl.GLES20.glGetError();
        if (error != android.opengl.GLES20.GL_NO_ERROR) {
            String msg = String.format(Locale.US, op, args);
            throw new GLException(msg, error);
        }
    }

    /** Get the number representing the effect rendering state. */
    public static synchronized int getRenderId() {
        return sRenderId;
    }

    /**
     * A fixed render size, once set, wins. Otherwise the latest config size is used, which is -1
     * until setConfigSize is called.
     */
    protected final int getRenderWidth() {
        return hasRenderSize() ? renderWidth : configWidth;
    }

    protected final int getRenderHeight() {
        return hasRenderSize() ? renderHeight : configHeight;
    }

    private boolean hasRenderSize() {
        return renderWidth > 0 && renderHeight > 0;
    }

    /**
     * Only a pair of positive values counts as set. For example, (0, 720) leaves the size unset
     * and allows another call. run() samples this once before its loop, so a size set later does
     * not switch on the offscreen path.
     */
    public final void setRenderSize(int width, int height) {
        if (hasRenderSize()) {
            throw new IllegalStateException("setRenderSize() can be called only once.");
        }

        renderWidth = width;
        renderHeight = height;

    }

    /**
     * Sets the size of the output surface and requests a new frame when it changes.
     */
    public final void setConfigSize(int width, int height) {
        // Zero is accepted; only negative values are rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "width or height must not less than 0");
        }
        synchronized (taskLock) {
            // Only a real change wakes the render thread. sizeChanged makes the offscreen path
            // schedule one more frame after the next draw.
            if (configWidth != width || configHeight != height) {
                configWidth = width;
                configHeight = height;
                needsRender = true;
                sizeChanged = true;
                taskLock.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        try {
            int drawWidth = 0, drawHeight = 0;

            // initGl must make a context current before the GLES20 calls below.
            initGl();

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Returning here still runs the finally block, which releases render objects and calls
            // release().
            if (frameSource == null)
                return;

            // let the frame source process its pending updates first
            if (!frameSource.ready) {
                // Drains the source's pending updates until update() returns false.
                for (;;) {
                    if (!frameSource.update())
                        break;
                }
            }
            
            // view matrix, flipped vertically when flipY is set
            System.arraycopy(VIEW_MATRIX, 0, viewMatrix, 0, viewMatrix.length);

            if (flipY) {
                Matrix.scaleM(viewMatrix, 0, 1.0f, -1.0f, 1.0f);
            }

            boolean hasRenderSize = hasRenderSize();
            if (hasRenderSize) {
                offscreen = new OffscreenBuffer(renderWidth, renderHeight);
            }

            Runnable task = null;

            while (!isInterrupted()) {
                int curWidth = drawWidth;
                int curHeight = drawHeight;

                // take a pending task, or wait until a frame should be drawn
                try {
                    synchronized (taskLock) {
                        while (true) {
                            // Queued tasks run only while no frame is requested, so a requested
                            // frame is drawn before the remaining tasks.
                            if (!needsRender && !pendingTasks.isEmpty()) {
                                task = pendingTasks.remove(0);
                                break;
                            }
                            // In ON_DEMAND mode this polls the frame source and blocks only when
                            // update() returns false. requestRender, setConfigSize and post wake
                            // it. In CONTINUOUS mode it never waits.
                            if (renderMode != RenderMode.CONTINUOUS && !needsRender) {
                                if (!frameSource.update()) {
                                    taskLock.wait();
                                }
                                continue;
                            }
                            // The viewport and projection are recomputed only when the size
                            // changes. With the camera at distance 2 and the near plane at 1.9999
                            // spanning -1..1, the z = 0 plane spans about ±1.00005, so a unit quad
                            // there fills the view.
                            curWidth = hasRenderSize ? renderWidth : configWidth;
                            curHeight = hasRenderSize ? renderHeight
                                    : configHeight;
                            if (drawWidth != curWidth
                                    || drawHeight != curHeight) {
                                drawWidth = curWidth;
                                drawHeight = curHeight;
                                
                                
                                android.opengl.GLES20.glViewport(0, 0,
                                        drawWidth, drawHeight);
                                Matrix.frustumM(projectionMatrix, 0,
                                        -1, 1, -1, 1, 1.9999f, 10);
                            }
                            // Cleared under the lock, so a request that arrives during the draw
                            // schedules another frame.
                            needsRender = false;
                            break;
                        }
                    }

                    // run the pending task or draw. (outside taskLock)
                    if (task != null) {
                        task.run();
                        task = null;
                        continue;
                    }

                    long startTime = System.nanoTime();
                    // Held for the whole frame, so setRenderObjs and release tasks cannot change
                    // the list in the middle of a draw.
                    synchronized (renderLock) {
                        if (renderObjs == null) {
                            continue; // wait on taskLock
                        }
                        
                        onBeforeDraw();

                        if (hasRenderSize) {
                            android.opengl.GLES20.glViewport(0, 0, drawWidth,
                                    drawHeight);
                            // The frame is drawn into the renderWidth x renderHeight buffer and
                            // copied to the current surface after unbinding.
                            offscreen.frameBuffer.bind();
                        }
                        
                        android.opengl.GLES20.glClearColor(0, 0, 0, 1);
                        android.opengl.GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        // Three passes: refresh every tree's inputs first, then draw, then reset
                        // the drawn flags. As a result, an object reachable twice is drawn at most
                        // once per frame.
                        for (GLRenderObj obj : renderObjs) {
                            predrawObj(obj, drawWidth, drawHeight);
                        }
                        for (GLRenderObj obj : renderObjs) {
                            // children use the shared view matrix, the root object the possibly flipped one
                            drawChildren(obj, projectionMatrix, VIEW_MATRIX);
                            drawObject(obj, projectionMatrix, viewMatrix);
                        }
                        for (GLRenderObj obj : renderObjs) {
                            clearDrawn(obj);
                        }
                        if (hasRenderSize) {
                            // Taken so that the sizeChanged/needsRender update is atomic with
                            // setConfigSize.
                            synchronized (taskLock) {
                                offscreen.frameBuffer.unbind();
                                android.opengl.GLES20.glViewport(0, 0, configWidth,
                                        configHeight);

                                // draw the offscreen texture
                                if (offscreen.textureDrawer == null) {
                                    offscreen.textureDrawer = TextureDrawer.forTexture(offscreen.frameBuffer.textureId).build();
                                }
                                offscreen.textureDrawer.draw(null);
                                // A size change costs one extra frame, so the output is redrawn at
                                // the new size.
                                if (sizeChanged) {
                                    needsRender = true;
                                    sizeChanged = false;
                                }
                            }
                        }
                        onAfterDraw();
                    }
                      
                    onFrameEnd();
                    
                    if (listener != null) {
                        listener.onFrameRendered(drawWidth, drawHeight, presentationTime);
                    }
                    
                    // onRendered fires once per renderer, after the first completed frame.
                    if (started == false) {
                        started = true;
                        if (listener != null) {
                            listener.onRendered();
                        }
                    }
                    
                    // Integer division truncates. For example, 16,700,000 ns reports 16 ms.
                    long costTime = (System.nanoTime() - startTime) / 1000000;
                    Object args[] = new Object[1];
                    args[0] = costTime;
              
                    if (listener != null)
                        listener.onCostTime(costTime);
                } catch (GLException err2) {
                    Throwable cause = err2;
                    RenderErrorReporter.report(RenderErrorReporter.createError(
                            RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_OPEN_GL,
                            RenderErrorReporter.ErrorContext.EXTRA_NONE,
                            cause.getLocalizedMessage(), cause));
                    if (listener != null) {
                        listener.onCostTime(-1);
                    }
                }
            }
        } catch (Throwable err1) {
            // Any other Throwable, including interruption while waiting, ends the thread.
            // Interruption is not logged.
            if (!(err1 instanceof InterruptedException)) {
                Log.e(name, "GLRenderer stopped abnormally", err1);
            }
        } finally {
            // Queued tasks are dropped, and the frame source is released and nulled under
            // taskLock.
            synchronized (taskLock) {
                stopped = true;
                for (Runnable pending : pendingTasks) {
                    if (pending instanceof RunnableFuture) {
                        ((RunnableFuture<?>) pending).cancel(false);
                    }
                }
                pendingTasks.clear();
                if (frameSource != null) {
                    frameSource.release();
                }
                frameSource = null;
            }
            
            synchronized (renderLock) {
                renderObjManager.releaseRenderObjs(renderObjs);
                renderObjManager.release();
                renderObjs.clear();

                if (offscreen != null) {
                    try {
                        offscreen.release();
                    } catch (Exception err2) {
                        // ignore release failures
                    }
                    offscreen = null;
                }
            }

            // Subclass release() runs last, after render objects and the offscreen buffer have
            // been freed.
            release();
        }
    }

    /**
     * Set the renderer objects to render.
     * @param list List of renderer objects.
     */
    public final void setRenderObjs(List<GLRenderObj> list){
        // The list is replaced under renderLock and used from the next frame. Passing null clears
        // it.
        synchronized (renderLock) {
            renderObjs.clear();
            if (list != null) {
                renderObjs.addAll(list);
            }
        }
    }

    /**
     * Call to render a new frame when {@link #renderMode} is
     * {@link RenderMode#ON_DEMAND}.
     */
    public final void requestRender() {
        // Sets the flag under taskLock and wakes a waiting render thread.
        synchronized (taskLock) {
            needsRender = true;
            taskLock.notifyAll();
        }
    }

    /**
     * Have the render handler call task.run() in the rendering thread. The
     * task is appended to the task queue. Unless async is true, this waits
     * for the task to complete, so do not call it that way from the rendering
     * thread itself.
     */
    public final void post(Runnable task, boolean async) {
        // Tasks run on the rendering thread in FIFO order. With async false the caller blocks
        // until its task finishes.
        RunnableFuture<?> future = null;
        if (!async) {
            FutureTask<?> ftask = new FutureTask<Object>(task, null);
            task = ftask;
            future = ftask;
        }
        
        synchronized (taskLock) {
            if (stopped && future != null) {
                future.cancel(false);
            } else {
                pendingTasks.add(task);
                taskLock.notifyAll();
            }
        }
        
        if (!async) {
            try {
                // Exceptions thrown by the task are reported as render errors; cancellation and
                // interruption of this wait are swallowed.
                future.get();
            } catch (ExecutionException err) {
                RenderErrorReporter.report(err.getCause());
            } catch (Throwable err) {
            }
        }
    }

    /**
     * Creates the texture's Surface on the rendering thread, where its SurfaceTexture attaches to
     * the GL context, and waits until it is done.
     */
    public final void setupTexture(final FrameTexture texture) {
        post(new Runnable() {
            @Override
            public final void run() {
                trace();
                FrameSource.setupTexture(texture);
            }
        }, false);
    }

    /**
     * Prepares the objects for the frame at timeUs on the rendering thread and waits until it is
     * done. It always prepares with isFirst true and isToParent false. The render size is read
     * when it runs, not when it is posted.
     */
    public final void prepareRenderObjs(final List<GLRenderObj> list, final long timeUs) {
        post(new Runnable() {
            @Override
            public final void run() {
                trace();
                renderObjManager.prepareRenderObjs(list, timeUs, true, false, getRenderWidth(), getRenderHeight());
                trace();
            }
        }, false);
    }

    /**
     * Setup runs on the rendering thread and uses the render size current when it runs, not when
     * it is posted.
     */
    public final void renderList(final List<GLRenderObj> list, final boolean async) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                trace();
                renderObjManager.setupRenderObjs(list, getRenderWidth(), getRenderHeight(), async);
                trace();
            }
        };
    
        post(task, async);
    }

    /**
     * Releases the objects on the rendering thread, removes them from the drawn list and waits
     * until it is done.
     */
    public final void releaseRenderObjs(final List<GLRenderObj> list) {
        post(new Runnable() {
            @Override
            public final void run() {
                trace();
                // Both steps happen under renderLock, so no frame draws an object between its
                // release and its removal from the list.
                synchronized (renderLock) {
                    renderObjManager.releaseRenderObjs(list);
                    for (GLRenderObj listRender : list) {
                        renderObjs.remove(listRender);
                    }
                }
            }
        }, false);
    }

    /**
     * The bitmap MUST be loaded into the texture on the GL thread.
     * The given task is run after the texture is loaded.
     * @param bitmap Bitmap to load.
     * @param textureID Texture to load the bitmap into.
     * @param async If true, load on the rendering thread without waiting;
     *              otherwise load on the calling thread.
     * @param task Task run after loading.
     */
    public final void loadBitmap(final Bitmap bitmap, final int textureID, boolean async, final Runnable task) {
        // The synchronous path loads on the caller's thread, which then needs a current GL
        // context. task must not be null.
        if (async) {
            post(new Runnable() {
                @Override
                public final void run() {
                    loadTexture(bitmap, textureID);
                    task.run();
                }
            }, async);
        } else {
            loadTexture(bitmap, textureID);
            task.run();
        }
    }

    private static void loadTexture(Bitmap bitmap, int textureID) {
        int textureHandle = textureID;
        
        // A null bitmap with a non-zero id uploads nothing and does not throw. A zero id always
        // throws below.
        if (textureHandle != 0 && bitmap != null) {
            android.opengl.GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
            android.opengl.GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
            android.opengl.GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            android.opengl.GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            android.opengl.GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            
            // Uploads level 0 only, with no mipmaps, so the min filter above must stay a
            // non-mipmap mode.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                    bitmap, 0);
            
            checkGlError("load bitmap texImage2D");
        }
        
        if (textureHandle == 0) {
            throw new RuntimeException("Error loading texture.");
        }
    }

    @Override
    public final GLRenderObj createRenderer(EffectDefinition source) {
        return renderObjManager.getRenderObj(source);
    }

    public final void setPresentationTime(long presentationTime) {
        this.presentationTime = presentationTime;
    }

    public final void setReady() {
        ready = true;
    }

    /**
     * Input textures are refreshed before the filter's predraw. Recursion runs parent first, then
     * children. Post children are not visited.
     */
    private void predrawObj(GLRenderObj temp, int viewWidth, int viewHeight) {
        for (FrameTexture param : temp.inputs) {
            param.updateTexImage();
        }

        temp.filter.predrawRenderObj(viewWidth, viewHeight);

        for (int i=0, j=temp.children.size(); i<j; ++i) {
            predrawObj(temp.children.get(i), viewWidth, viewHeight);
        }
    }

    private void drawTree(GLRenderObj source, float[] matrix, float[] viewMatrix) {
        drawChildren(source, matrix, viewMatrix);
        drawObject(source, matrix, viewMatrix);
    }

    private void drawChildren(GLRenderObj source, float[] matrix, float[] viewMatrix) {
        for (int i=0, j=source.children.size(); i<j; ++i) {
            drawTree(source.children.get(i), matrix, viewMatrix);
        }
    }
    
    private void drawObject(GLRenderObj source, float[] matrix, float[] viewMatrix) {
        // Disabled objects are skipped, as are objects already drawn this frame.
        if (!source.enabled || source.drawn) {
            return;
        }
        

        String[] keys = null;
        int[] values = null;
        String[] oesKeys = null;
        int[] oesValues = null;
        boolean renderToFrameBuffer = false;
        // resolve the target of objects rendering to their parent
        RenderTarget renderTarget = source.renderTarget;
        // Walks up past RENDER_TO_PARENT ancestors to the first other target. For example, FBO
        // parent <- to-parent <- to-parent resolves to FBO. An object with no parent always
        // renders to screen.
        if (source.renderTarget.equals(RenderTarget.RENDER_TO_PARENT)) {
            GLRenderObj _temp = source;
            while (_temp.parent != null) {
                renderTarget = _temp.parent.renderTarget;
                if (renderTarget.equals(RenderTarget.RENDER_TO_PARENT)) {
                    _temp = _temp.parent;
                } else {
                    break;
                }
            }

            if (source.parent == null) {
                renderTarget = RenderTarget.RENDER_TO_SCREEN;
            }
        }

        // draw source
        if (renderTarget.equals(RenderTarget.RENDER_TO_FBO)) {
            renderToFrameBuffer = true;
        }
        
        ArrayList<FrameTexture> fboInputs = source.collectInputs(false, true);
        ArrayList<FrameTexture> oesInputs = source.collectInputs(true, false);
        
        // Insertion order keeps keys[i] and values[i] paired. A child whose textureName equals an
        // input name replaces that entry's id but keeps its position.
        LinkedHashMap<String, Integer> fboMap = new LinkedHashMap<String, Integer>();
        
        oesKeys = new String[oesInputs.size()];
        oesValues = new int[oesInputs.size()];

        for (int i=0, j=fboInputs.size(); i<j; ++i) {
            FrameTexture temp = fboInputs.get(i);
            if (temp instanceof PixelFrameTexture) {
                ((PixelFrameTexture)temp).queryMaxTextureSize();
            }
            fboMap.put(temp.getName(), temp.getTextureId());
        }

        for (int i=0, j=source.children.size(); i<j; ++i) {
            GLRenderObj temp = source.children.get(i);
            if (!temp.enabled) {
                // A disabled child is replaced by the first enabled object along its first-child
                // chain.
                temp = findReadyChild(temp);
                if (temp == null) {
                    continue;
                }
            }
            fboMap.put(temp.textureName, temp.filter.getOutFBTexID());
        }

        keys = new String[fboMap.size()];
        values = new int[fboMap.size()];
        Set<String> strSet = fboMap.keySet();
        Iterator<String> strIt = strSet.iterator();
        for (int i=0; strIt.hasNext(); ++i) {
            String key = strIt.next();
            keys[i] = key;
            values[i] = fboMap.get(key);
        }

        for (int i=0, j=oesInputs.size(); i<j; ++i) {
            FrameTexture temp = oesInputs.get(i);
            oesKeys[i] = temp.getName();
            oesValues[i] = temp.getTextureId();
        }

        
        HashMap<String, Object> properties = new HashMap<String, Object>(8);
        // These keys are what the filter reads. "renderMode" carries the object's own target, not
        // the resolved one.
        properties.put("renderToFBO", renderToFrameBuffer);
        properties.put("oesNameList", oesKeys);
        properties.put("oesTexIDList", oesValues);
        properties.put("fboNameList", keys);
        properties.put("fboTexIDList", values);

        properties.put("projectionMatrix", matrix);
        properties.put("viewMatrix", viewMatrix);
        properties.put("renderMode", source.renderTarget.toString());
        
        source.filter.drawRenderObj(properties);
        
        // Post children are drawn after this object's filter, with the same matrices.
        for (GLRenderObj postChild : source.postChildren) {
            drawTree(postChild, matrix, viewMatrix);
        }
        
        
        // Reset for every object by clearDrawn at the end of each frame.
        source.drawn = true;
    }

    // follows the first child of each level until an enabled one is found
    private static GLRenderObj findReadyChild(GLRenderObj temp) {
        while (true) {
            Iterator<GLRenderObj> childIt = temp.children.iterator();
            if (!childIt.hasNext()) {
                return null;
            }
            GLRenderObj childObj = childIt.next();
            if (childObj.enabled) {
                return childObj;
            }
            temp = childObj;
        }
    }

    /**
     * Covers both children and post children, matching everything drawObject can reach.
     */
    private void clearDrawn(GLRenderObj source) {

        source.drawn = false;

        for (GLRenderObj childObj : source.children) {
            clearDrawn(childObj);
        }

        for (GLRenderObj childObj : source.postChildren) {
            clearDrawn(childObj);
        }
    }

    public abstract void saveFrame(Bitmap.CompressFormat format, String outputFileName) throws IOException;
}
