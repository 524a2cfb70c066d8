/*
 * Wraps an external OES texture in a SurfaceTexture and Surface so a producer can render frames
 * into it, and can switch to a 2D texture owned by a FrameBufferRenderer that is fed from byte
 * buffers. The constructor creates the texture in the calling thread's GL context. When given a
 * Handler, it builds the Surface on that handler's thread and blocks until the Surface exists. The
 * frame-available callback sets one of two flags: textureUpdatePending directly, or frameAvailable
 * plus a lock notification after enableWaitForFrame. In the second case awaitTextureUpdated turns
 * the signalled frame into a pending update, and updateTexImage latches it.
 */
package com.torletro.cesar.param;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderTag;
import com.torletro.media.video.FrameBufferRenderer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class FrameTexture
{
    private static final String TAG;
    /**
     * Clamped GL_MAX_TEXTURE_SIZE shared by all instances; -1 until the first query stores a
     * positive value.
     */
    protected static volatile int maxTextureSize;
    protected RectF bounds;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    /**
     * Guards the frameAvailable handoff between the frame-available callback and
     * awaitTextureUpdated.
     */
    private final Object lock;
    private final AtomicBoolean frameAvailable;
    /**
     * Consumed with getAndSet in updateTexImage, so each signal latches at most one frame.
     */
    private final AtomicBoolean textureUpdatePending;
    /**
     * Chooses which flag the frame-available callback sets; only enableWaitForFrame turns it on.
     */
    private boolean waitForFrame;
    private GLRenderTag frameSource;
    /**
     * -1 means no GL texture is held; initTexture and releaseTexture move between the two states.
     */
    private int textureId;
    protected String name;
    protected int videoWidth;
    protected int videoHeight;
    protected int offsetX;
    protected int offsetY;
    private FrameBufferRenderer frameBufferRenderer;
    private boolean useFrameBufferTexture;
    private final AtomicBoolean bufferChanged;
    /**
     * Default buffer size for the SurfaceTexture; square and equal to the clamped maximum texture
     * size, e.g. 2048×2048.
     */
    private final int bufferWidth;
    private final int bufferHeight;
    
    public FrameTexture(final Handler handler) {
        this.surface = null;
        this.surfaceTexture = null;
        this.lock = new Object();
        this.frameAvailable = new AtomicBoolean(false);
        this.textureUpdatePending = new AtomicBoolean(false);
        this.waitForFrame = false;
        this.frameSource = null;
        this.textureId = -1;
        this.name = "";
        this.videoWidth = 1;
        this.videoHeight = 1;
        this.offsetX = 1;
        this.offsetY = 1;
        this.frameBufferRenderer = null;
        this.useFrameBufferTexture = false;
        this.bufferChanged = new AtomicBoolean(false);
        // Issues GL calls here and in initTexture, so the constructing thread needs a current GL
        // context.
        this.bufferWidth = queryMaxTextureSize();
        this.bufferHeight = this.bufferWidth;
        // initTexture is overridable, and a subclass that turns it into a no-op leaves textureId
        // at -1.
        this.initTexture();
        // Without a handler, the Surface is created lazily on the first getSurface call.
        if (handler != null) {
            // Create the surface on the handler's thread and wait until it is done
            final Object lock = new Object();
            // The local lock is held across post and wait, so the runnable's synchronized block
            // cannot notify before wait releases the monitor, and the notification is not lost.
            synchronized (lock) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        FrameTexture.this.getSurface();
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                try {
                    lock.wait();
                }
                catch (InterruptedException ex) {
                }
            }
        }
    }
    
    /**
     * A stored value above 0 is reused; 0 or less makes the next call query again.
     */
    public static int queryMaxTextureSize() {
        if (FrameTexture.maxTextureSize <= 0) {
            final int[] array = { 0 };
            // GL_MAX_TEXTURE_SIZE, halved until it is at most 2048
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, array, 0);
            int maxTextureSize = array[0];
            // Example: 8192 halves to 4096 and then 2048; 16384 ends at 2048; 2048 or less is kept
            // unchanged.
            while (maxTextureSize > 2048) {
                maxTextureSize /= 2;
            }
            FrameTexture.maxTextureSize = maxTextureSize;
        }
        return FrameTexture.maxTextureSize;
    }
    
    protected void initTexture() {
        // The -1 check makes repeated calls no-ops until releaseTexture resets the id.
        if (this.textureId == -1) {
            final int[] array = { 0 };
            GLES20.glGenTextures(1, array, 0);
            GLLog.checkGlError("glGenTextures", new Object[0]);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, array[0]);
            // External OES textures allow only non-mipmap filtering and clamp-to-edge wrapping,
            // which these settings satisfy.
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            this.textureId = array[0];
        }
    }
    
    private void logWarning(final String s, final Throwable t) {
        Log.w(FrameTexture.TAG, "[" + this.hashCode() + "] " + s, t);
    }
    
    private void logError(final String s) {
        Log.e(FrameTexture.TAG, "[" + this.hashCode() + "] " + s);
    }
    
    public final void setName(final String name) {
        this.name = name;
    }
    
    public final String getName() {
        return this.name;
    }
    
    /**
     * Forwards only in frame-buffer mode with a renderer present; a missing renderer returns
     * silently, while disabled mode or a null buffer logs an error.
     */
    public void setMediaBuffer(final ByteBuffer byteBuffer) {
        if (this.frameBufferRenderer == null) {
            return;
        }
        if (!this.useFrameBufferTexture) {
            this.logError("setMediaBufferGL, mUseFrameBufferTexture == false");
            return;
        }
        if (byteBuffer == null) {
            this.logError("setMediaBufferGL, null buffer");
            return;
        }
        this.frameBufferRenderer.setBuffer(byteBuffer);
    }
    
    public Surface getSurface() {
        if (this.surface == null) {
            this.surfaceTexture = new SurfaceTexture(this.textureId);
            // The producer's buffers default to bufferWidth×bufferHeight unless it sets its own
            // size.
            this.surfaceTexture.setDefaultBufferSize(this.bufferWidth, this.bufferHeight);
            this.surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public final void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                    // In wait mode the callback records the frame and wakes awaitTextureUpdated; a
                    // second frame before the first is consumed is only logged, because the flag
                    // is already true and the two collapse into one.
                    if (waitForFrame) {
                        synchronized (lock) {
                            if (frameAvailable.get()) {
                                FrameTexture.this.logError("doOnFrameAvailable, surfaceUpdated already set, frame could be dropped");
                            }
                            frameAvailable.set(true);
                            lock.notifyAll();
                        }
                    }
                    else {
                        // Otherwise the frame is marked for the next updateTexImage call.
                        textureUpdatePending.set(true);
                    }
                }
            });
            this.surface = new Surface(this.surfaceTexture);
        }
        return this.surface;
    }
    
    public void enableWaitForFrame() {
        this.waitForFrame = true;
    }
    
    /**
     * Does nothing unless enableWaitForFrame was called. Waits at most one 50 ms slice: if no
     * frame arrives, it logs and breaks. It then clears frameAvailable and sets
     * textureUpdatePending in either case, and an interrupt becomes a RuntimeException.
     */
    public void awaitTextureUpdated() {
        if (this.waitForFrame) {
            synchronized (this.lock) {
                while (!this.frameAvailable.get()) {
                    try {
                        this.lock.wait(50L);
                        if (this.frameAvailable.get()) {
                            continue;
                        }
                        this.logError("awaitTextureUpdated, time out");
                        break;
                    }
                    catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                this.frameAvailable.set(false);
            }
            this.textureUpdatePending.set(true);
        }
    }
    
    /**
     * Must run on the thread whose GL context owns the texture; clearing the flag before latching
     * lets a frame signalled during the call trigger a later latch.
     */
    public void updateTexImage() {
        if (this.textureUpdatePending.getAndSet(false)) {
            this.surfaceTexture.updateTexImage();
        }
    }
    
    /**
     * Frame-buffer mode first releases the renderer. Without a Surface, only the texture is
     * deleted, if there is one. Otherwise it deletes the texture and releases the Surface and
     * SurfaceTexture.
     */
    public void release() {
        if (this.useFrameBufferTexture) {
            if (this.frameBufferRenderer == null) {
                this.logError("releaseFrameBufferTexture: mRenderer == null");
            }
            else if (!this.useFrameBufferTexture) {
                this.logError("releaseFrameBufferTexture: mUseFrameBufferTexture == false");
            }
            else {
                this.frameBufferRenderer.release(false);
                this.frameBufferRenderer = null;
            }
        }
        if (this.surface == null) {
            this.logWarning("release: mSurface == null", null);
            if (this.textureId != -1) {
                this.releaseTexture();
            }
        }
        else {
            // The texture is deleted before the Surface and SurfaceTexture are released, and
            // frameSource and any pending update are dropped.
            this.releaseTexture();
            this.frameSource = null;
            this.textureUpdatePending.set(false);
            if (this.surface != null) {
                this.surface.release();
            }
            // A failure to detach is logged, and the SurfaceTexture is still released and both
            // references are cleared.
            try {
                this.surfaceTexture.detachFromGLContext();
            }
            catch (Throwable t) {
                this.logWarning("release: mSurfaceTexture.detachFromGLContext() FAILED", t);
            }
            this.surfaceTexture.release();
            this.surface = null;
            this.surfaceTexture = null;
        }
    }
    
    private void releaseTexture() {
        GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
        this.textureId = -1;
    }
    
    /**
     * In frame-buffer mode this returns the renderer's 2D texture, or -1 without a renderer. It
     * reapplies linear filtering and clamp-to-edge and leaves that texture bound to GL_TEXTURE_2D
     * on the active unit. Otherwise it returns the external OES id, which is -1 after release.
     */
    public int getTextureId() {
        if (this.useFrameBufferTexture) {
            if (this.frameBufferRenderer == null) {
                this.logError("getFrameBufferTextureId: mRenderer == null");
                return -1;
            }
            if (!this.useFrameBufferTexture) {
                this.logError("getFrameBufferTextureId: mUseFrameBufferTexture == false");
                return -1;
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.frameBufferRenderer.getTextureId());
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            return this.frameBufferRenderer.getTextureId();
        }
        else {
            return this.textureId;
        }
    }
    
    public final void setLayout(final int width, final int height, final int offsetX, final int offsetY, final RectF rectF) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.bounds = rectF;
    }
    
    public final int getVideoWidth() {
        return this.videoWidth;
    }
    
    public final int getVideoHeight() {
        return this.videoHeight;
    }
    
    public final int getOffsetX() {
        return this.offsetX;
    }
    
    public final int getOffsetY() {
        return this.offsetY;
    }
    
    /**
     * Only stores the flag; the renderer itself is created by setBufferChanged.
     */
    public void setUseFrameBufferTexture(final boolean mUseFrameBufferTexture) {
        this.useFrameBufferTexture = mUseFrameBufferTexture;
        if (this.frameBufferRenderer == null && mUseFrameBufferTexture && this.bufferChanged.get()) {}
    }
    
    public boolean isUseFrameBufferTexture() {
        return this.useFrameBufferTexture;
    }
    
    /**
     * With frame-buffer mode off, this only records that the buffer changed. Otherwise it releases
     * any existing renderer and builds a new one sized from videoWidth and videoHeight set by
     * setLayout, not from the width and height arguments.
     */
    public void setBufferChanged(final int width, final int height, final int colorFormat) {
        if (!this.useFrameBufferTexture) {
            this.bufferChanged.set(true);
            return;
        }
        if (this.frameBufferRenderer != null) {
            this.frameBufferRenderer.release(false);
        }
        final FrameBufferRenderer.Builder builder = FrameBufferRenderer.builder(this.videoWidth, this.videoHeight, colorFormat);
        builder.renderToTexture = true;
        // This colour format is rejected with an exception before a renderer is built.
        if (builder.colorFormat == 2130708361) {
            throw new IllegalArgumentException("Rendering texture to texture is unsupported.");
        }
        builder.useFrameBuffer = true;
        this.frameBufferRenderer = builder.build();
    }
    
    public final RectF getBounds() {
        return this.bounds;
    }
    
    static {
        TAG = FrameTexture.class.getSimpleName();
        // -1 marks the maximum texture size as not yet queried.
        FrameTexture.maxTextureSize = -1;
    }
}
