/*
 * A FrameTexture variant that holds a plain 2D RGBA texture attached to a framebuffer and fills it
 * from a Bitmap or a raw pixel ByteBuffer instead of a Surface. Passing null to super skips
 * Surface creation, and the empty initTexture stops the parent generating an external texture. The
 * Surface and wait-for-frame methods only log. Callers stage pixels with storeBitmap or
 * setMediaBuffer, which mark them dirty, and then call updatePixelData on the GL thread to upload
 * them.
 */
package com.torletro.cesar.param;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.glrender.GLLog;

import java.nio.ByteBuffer;

public class PixelFrameTexture extends FrameTexture
{
    private static final String TAG;
    /**
     * One-element arrays passed straight to the glGen and glDelete calls; -1 means not created.
     */
    private final int[] textureIds;
    private final int[] framebufferIds;
    private Bitmap bitmap;
    private ByteBuffer pixelBuffer;
    /**
     * Set by storeBitmap and setMediaBuffer; cleared by a successful upload or by release.
     */
    private boolean pixelsDirty;
    
    private void logError(final String s) {
        Log.e(PixelFrameTexture.TAG, "[" + this.hashCode() + "] " + s);
    }
    
    /**
     * Throws on a pending GL error, so a failed GL step stops at the step that names it.
     */
    private static void checkGlError(final String s) {
        final int glGetError = GLES20.glGetError();
        if (glGetError != 0) {
            Log.e(PixelFrameTexture.TAG, String.valueOf(s) + ": glError " + glGetError);
            throw new RuntimeException(String.valueOf(s) + ": glError " + glGetError);
        }
    }
    
    public PixelFrameTexture() {
        super(null);
        this.textureIds = new int[] { -1 };
        this.framebufferIds = new int[] { -1 };
        this.bitmap = null;
        this.pixelBuffer = null;
        this.pixelsDirty = false;
        // videoWidth and videoHeight still hold the parent defaults of 1 here, so with a current
        // context the texture starts at 1×1; updatePixelData later respecifies its storage.
        this.createFramebuffer();
    }
    
    @Override
    protected final void initTexture() {
    }
    
    /**
     * Creates objects only while none exist, both dimensions are non-zero and an EGL context is
     * current; otherwise the ids stay -1 and updatePixelData tries again.
     */
    private void createFramebuffer() {
        if (this.textureIds[0] != -1) {
            return;
        }
        if (this.videoWidth != 0) {
            if (this.videoHeight == 0) {
                return;
            }
            if (-1 == this.textureIds[0] && EGL14.EGL_NO_CONTEXT != EGL14.eglGetCurrentContext()) {
                GLES20.glGenFramebuffers(1, this.framebufferIds, 0);
                GLES20.glGenTextures(1, this.textureIds, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
                // Allocates storage without pixel data.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.videoWidth, this.videoHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureIds[0], 0);
                // Unbinds both, so the framebuffer and texture are not left bound after setup.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLLog.checkGlError("createFrameBuffer", new Object[0]);
                checkGlError("createFrameBuffer");
            }
            return;
        }
    }
    
    @Override
    public final Surface getSurface() {
        this.logError("getSurface, not supported");
        return null;
    }
    
    @Override
    public final void enableWaitForFrame() {
        this.logError("enableWaitForFrameAvailable, not supported");
    }
    
    @Override
    public final void awaitTextureUpdated() {
        this.logError("awaitTextureUpdated, not supported");
    }
    
    /**
     * Uploads happen in updatePixelData instead.
     */
    @Override
    public final void updateTexImage() {
    }
    
    @Override
    public final void release() {
        this.pixelsDirty = false;
        if (this.textureIds[0] != -1) {
            GLES20.glDeleteTextures(this.textureIds.length, this.textureIds, 0);
            this.textureIds[0] = -1;
        }
        if (this.framebufferIds[0] != -1) {
            GLES20.glDeleteFramebuffers(this.framebufferIds.length, this.framebufferIds, 0);
            this.framebufferIds[0] = -1;
        }
    }
    
    @Override
    public final int getTextureId() {
        return this.textureIds[0];
    }
    
    /**
     * Frame-buffer mode is fixed, and isUseFrameBufferTexture always reports true.
     */
    @Override
    public final void setUseFrameBufferTexture(final boolean useFrameBufferTexture) {
    }
    
    @Override
    public final boolean isUseFrameBufferTexture() {
        return true;
    }
    
    @Override
    public final void setBufferChanged(final int width, final int height, final int colorFormat) {
        this.logError("setBufferChangedGL, not supported");
    }
    
    @Override
    public final void setMediaBuffer(final ByteBuffer prevData) {
        // Needs exactly width*height*4 bytes of RGBA, e.g. 1280×720 needs 3,686,400. Only the
        // reference is kept and read at upload, so the contents must stay valid until then.
        if (prevData.limit() != this.videoWidth * this.videoHeight * 4) {
            this.logError("setMediaBufferGL, unmatched size");
            return;
        }
        this.pixelBuffer = prevData;
        this.pixelsDirty = true;
    }
    
    /**
     * Rejects a size mismatch with the layout. A bitmap without a config is copied to ARGB_8888,
     * and it is rejected if the copy still lacks one.
     */
    public final void storeBitmap(final Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap.Config config = bitmap.getConfig();
        if (this.videoWidth != width || this.videoHeight != height) {
            this.logError("storePixelDataFromBitmap, unmatched size");
            return;
        }
        if (config != null) {
            this.bitmap = bitmap;
        }
        else {
            final Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (copy.getConfig() == null) {
                this.logError("storePixelDataFromBitmap, null config");
                return;
            }
            this.bitmap = copy;
        }
        this.pixelsDirty = true;
    }
    
    /**
     * Returns false when nothing is pending. A stored bitmap that is not recycled wins over
     * pixelBuffer on this and later uploads. It needs a current GL context, leaves GL_TEXTURE0
     * active and unbinds the texture afterwards.
     */
    public final boolean updatePixelData() {
        if (!this.pixelsDirty) {
            return false;
        }
        this.createFramebuffer();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            // GLUtils takes the internal format and type from the bitmap.
            GLUtils.texImage2D(3553, 0, this.bitmap, 0);
        }
        else if (this.pixelBuffer != null) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.videoWidth, this.videoHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        this.pixelsDirty = false;
        GLLog.checkGlError("updatePixelData", new Object[0]);
        checkGlError("updatePixelData");
        return true;
    }
    
    static {
        TAG = PixelFrameTexture.class.getSimpleName();
    }
}
