/*
 * Shader texture parameter whose image is a supplied Bitmap or one decoded lazily from an asset
 * path. Each binding generates a GL texture, decodes on the shared DECODE_EXECUTOR and hands the
 * bitmap to the current GLRenderer thread's loadBitmap. It either waits for the decode or lets the
 * decoder thread make the hand-off. Asset-decoded bitmaps are reference counted through acquire
 * and the bindings' release paths, under lock, and recycled when the count reaches zero; a bitmap
 * present at construction is never counted or recycled.
 */
package com.torletro.cesar.param;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.torletro.cesar.concurrent.LoaderExecutor;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderer;
import com.torletro.util.CommonUtils;
import com.torletro.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureParam extends Param
{
    private static final String TAG;
    static final LoaderExecutor DECODE_EXECUTOR;
    final Object lock;
    /**
     * Path opened from the assets of resources when no live bitmap is cached.
     */
    public String assetPath;
    Bitmap bitmap;
    /**
     * True when a bitmap was present at construction, which turns acquire and recycling into
     * no-ops.
     */
    boolean bitmapLoaded;
    /**
     * Number of outstanding users of an asset-decoded bitmap.
     */
    final AtomicInteger refCount;
    private Resources resources;
    private String resourceName;
    
    static {
        TAG = TextureParam.class.getSimpleName();
        // The queue holds up to 1000 decodes; a rejected task runs on the submitting thread
        // through CallerRunsPolicy.
        DECODE_EXECUTOR = new LoaderExecutor(2, 2, 1000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1000));
        TextureParam.DECODE_EXECUTOR.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    }
    
    public TextureParam(final Resources resources, final String resourceName, final int glfxTypeCode) {
        super(glfxTypeCode);
        this.lock = new Object();
        this.assetPath = null;
        this.bitmap = null;
        this.bitmapLoaded = false;
        this.refCount = new AtomicInteger(0);
        this.resources = resources;
        this.resourceName = resourceName;
    }
    
    public TextureParam(final Resources resources, final String s) {
        this(resources, s, ParamType.TEXTURE.typeCode);
    }
    
    public TextureParam(final Bitmap bitmap) {
        super(ParamType.TEXTURE.typeCode);
        this.lock = new Object();
        this.assetPath = null;
        this.bitmap = null;
        this.bitmapLoaded = false;
        this.refCount = new AtomicInteger(0);
        this.bitmap = bitmap;
        this.bitmapLoaded = (this.bitmap != null);
    }
    
    private TextureParam(final TextureParam textureParam) {
        super(textureParam);
        this.lock = new Object();
        this.assetPath = null;
        this.bitmap = null;
        this.bitmapLoaded = false;
        this.refCount = new AtomicInteger(0);
        this.resources = textureParam.resources;
        this.resourceName = textureParam.resourceName;
        this.bitmap = textureParam.bitmap;
        this.bitmapLoaded = (this.bitmap != null);
        this.assetPath = textureParam.assetPath;
    }
    
    @Override
    public final ParamType getType() {
        return ParamType.TEXTURE;
    }
    
    /**
     * Returns the cached bitmap while it is live; otherwise decodes assetPath and caches the
     * result. It returns null without resources or assets, when opening fails (the stack trace is
     * printed) or when decoding yields nothing, and an OutOfMemoryError is rethrown with memory
     * info and the path.
     */
    public final Bitmap getBitmap() {
        Bitmap result = null;
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            result = this.bitmap;
        }
        else {
            InputStream open = null;
            try {
                if (this.resources == null || this.resources.getAssets() == null) {
                    return null;
                }
                open = this.resources.getAssets().open(this.assetPath);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            if (open != null) {
                try {
                    this.bitmap = BitmapFactory.decodeStream(open);
                    result = this.bitmap;
                }
                catch (OutOfMemoryError outOfMemoryError) {
                    throw new OutOfMemoryError(CommonUtils.getMemoryInfo() + " Path: " + this.assetPath);
                }
                finally {
                    IoUtil.closeQuietly(open);
                }
            }
        }
        return result;
    }
    
    @Override
    public final ProgramHandler createBinding() {
        // This reference is returned by the binding's release; each load takes a second one that
        // releaseTask returns.
        this.acquire();
        return new ProgramHandler(this.getUniformName()) {
            int[] textureId = {
                -1
            };
            boolean loaded = false;
            
            // Marks the binding loaded and drops the reference taken before loadBitmap, recycling
            // the bitmap when none remains.
            Runnable releaseTask = new Runnable() {
                @Override
                public final void run() {
                    loaded = true;
                    if (!bitmapLoaded) {
                        synchronized (lock) {
                            if (refCount.decrementAndGet() <= 0&& bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }
                    }
                }
            };
            
            @Override
            public final void bindUniform(final int program) {
                if (!this.loaded) {
                    // The cast requires the binding thread to be a GLRenderer; the first bind
                    // loads synchronously.
                    this.load((GLRenderer)Thread.currentThread(), false);
                }
                // Claims the next unit from GLLog's counter so that several textures get distinct
                // units; with the counter at 2, the sampler gets 2 and GL_TEXTURE2 becomes active.
                final int unit = GLLog.getTextureUnit();
                GLLog.setTextureUnit(GLLog.getTextureUnit() + 1);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, this.name), unit);
                GLES20.glActiveTexture(unit + GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId[0]);
            }
            
            @Override
            public final void release() {
                // Deletes the texture and gives back the reference taken in createBinding.
                GLES20.glDeleteTextures(1, this.textureId, 0);
                this.textureId[0] = -1;
                this.loaded = false;
                if (!bitmapLoaded) {
                    synchronized (lock) {
                        if (refCount.decrementAndGet() <= 0&& bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                    }
                }
            }
            
            @Override
            public final void prepare(final boolean async) {
                // Generates the texture name that load passes to loadBitmap.
                GLES20.glGenTextures(1, this.textureId, 0);
                this.load((GLRenderer)Thread.currentThread(), async);
            }
            
            @Override
            public final void setProgress(final float progress) {
            }
            
            private void load(final GLRenderer renderer, final boolean async) {
                if (!this.loaded) {
                    final boolean[] decoded = { false };
                    TextureParam.DECODE_EXECUTOR.execute(new Runnable() {
                        @Override
                        public final void run() {
                            // Decoding under lock keeps it from overlapping the recycle in the
                            // release paths.
                            synchronized (lock) {
                                bitmap = getBitmap();
                                decoded[0] = true;
                                if (!async) {
                                    lock.notify();
                                }
                                else {
                                    // In async mode the decoder thread takes the reference and
                                    // calls loadBitmap itself.
                                    acquire();
                                    renderer.loadBitmap(bitmap, textureId[0], true, releaseTask);
                                }
                            }
                        }
                    });
                    if (!async) {
                        // Block until the decoder thread has produced the bitmap
                        synchronized (lock) {
                            // Interrupts are ignored, and waiting repeats until the decode
                            // has run. A bitmap that cannot be read stays null and uploads
                            // nothing.
                            while (!decoded[0]) {
                                try {
                                    lock.wait();
                                }
                                catch (InterruptedException ex) {
                                }
                            }
                        }
                        acquire();
                        // The synchronous path makes the same hand-off from the waiting thread,
                        // with async false.
                        renderer.loadBitmap(bitmap, textureId[0], false, releaseTask);
                    }
                }
            }
        };
    }
    
    /**
     * No-op for a bitmap present at construction, so such bitmaps are never counted.
     */
    final void acquire() {
        if (!this.bitmapLoaded) {
            this.refCount.incrementAndGet();
        }
    }
    
    @Override
    public final Param copy() {
        // The copy shares the Bitmap object but starts its own zero count; a non-null bitmap at
        // copy time is treated as supplied.
        return new TextureParam(this);
    }
    
    @Override
    public final String describe() {
        String s = "";
        for (int i = 0; i < 2; ++i) {
            s += ".";
        }
        return String.valueOf(s) + "[GLFXParamTexture(" + this.glfxType + ") " + this.name + "]";
    }
}
