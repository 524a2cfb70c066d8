package com.torletro.cesar.glrender;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.torletro.cesar.param.FrameSource;
import com.torletro.media.opengl.EglHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws the render graph on a window, the preview's Surface or SurfaceTexture, through an EGL
 * window surface made current on the renderer's thread. It draws on demand: the engine asks for
 * each frame.
 */
public class SurfaceRenderer extends GLRenderer {
    protected final EglHelper egl = new EglHelper();
    private final Object window;

    public SurfaceRenderer(SurfaceTexture texture, Surface surface, String name) {
        super(new FrameSource() {
            @Override
            public boolean update() {
                return false;
            }

            @Override
            public void release() {
            }
        }, name);
        this.window = surface != null ? surface : texture;
        renderMode = RenderMode.ON_DEMAND;
    }

    @Override
    protected void initGl() {
        egl.prepare();
        egl.attach(window);
    }

    @Override
    protected void onFrameEnd() {
        egl.swap();
    }

    @Override
    protected void release() {
        egl.release();
    }

    /**
     * Reads the frame drawn last on the renderer's thread and writes it to the file.
     */
    @Override
    public void saveFrame(final Bitmap.CompressFormat format, final String outputFileName) throws IOException {
        final IOException[] failure = new IOException[1];
        post(new Runnable() {
            @Override
            public void run() {
                int width = getRenderWidth();
                int height = getRenderHeight();
                ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.copyPixelsFromBuffer(pixels);
                // GL rows run from the bottom up.
                Matrix flip = new Matrix();
                flip.preScale(1f, -1f);
                frame = Bitmap.createBitmap(frame, 0, 0, width, height, flip, false);
                try (OutputStream out = new FileOutputStream(outputFileName)) {
                    frame.compress(format, 100, out);
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        }, false);
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
