/*
 * Draws a particle layer. prepare sets the engine up again whenever the clip's length, counted in
 * update frames, changes, and then advances the engine to the frame's time. drawRenderObj draws
 * each live particle of each emitter as two textured triangles, with the blend function chosen per
 * emitter. The shaders come from private_/ParticleGLFX rather than the effect's own files. Drawing
 * sets only the two matrices and each particle's texture, not the param bindings created at init.
 * Textures are uploaded once per image and freed on release, together with the engine.
 */
package com.torletro.cesar.glrender;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.media.particle.Emitter2;
import com.torletro.cesar.media.particle.ImageResource;
import com.torletro.cesar.media.particle.Particle;
import com.torletro.cesar.media.particle.ParticleEngine;
import com.torletro.cesar.param.EffectDefinition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter of a particle layer: it runs the layer's particle engine to the frame's time and draws
 * each live particle as a textured square of its image, with the shaders of private_/ParticleGLFX.
 */
public class ParticleFilter extends EffectBase {
    /**
     * Per vertex: position x, y, z, w, texture s, t, colour r, g, b, a.
     */
    private static final int FLOATS_PER_VERTEX = 10;
    /**
     * Two triangles of three vertices make up one particle square.
     */
    private static final int VERTICES_PER_PARTICLE = 6;
    /**
     * The two triangles of a particle's square: per vertex its corner x, y and texture s, t.
     */
    private static final float[] CORNERS = { -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, -1, 1, 1, 1, 1, 1, 0, -1, 1, 0, 0 };

    /**
     * Released by this filter's release.
     */
    private final ParticleEngine engine;
    /**
     * Maps each image to its texture id. An entry is filled the first time the image is drawn and
     * freed on release.
     */
    private final Map<ImageResource, Integer> textures = new HashMap<ImageResource, Integer>();
    /**
     * One buffer of 6 × 10 floats, reused and refilled for every particle.
     */
    private FloatBuffer vertexBuffer;

    public ParticleFilter(Map<String, Object> map, ParticleEngine engine) {
        super(map);
        this.engine = engine;
    }

    @Override
    protected void buildProgram() {
        // The lookup runs on every build. If the effect is missing, mProgramObject stays -1 and
        // this filter draws nothing.
        EffectDefinition shaders = GlfxManager.getEffect("private_", "ParticleGLFX");
        if (mProgramObject == -1 && shaders != null) {
            mProgramObject = createProgram(shaders, "vertex", "fragment");
        }
    }

    /**
     * The engine starts over with the clip; it is then run to the frame's time.
     */
    @Override
    public void prepare(Map<String, Object> args) {
        long startTime = (Long) args.get("startTime");
        long endTime = (Long) args.get("endTime");
        long timeUs = (Long) args.get("timeUs");
        // For example, a clip of 2,000,000 µs at an updateFps of 30 gives 2,000,000 × 30 /
        // 1,000,000 = 60 frames.
        long frameCount = (long) ((endTime - startTime) * engine.updateFps / 1000000L);
        if (engine.frameCount != frameCount) {
            engine.setup(mViewWidth, mViewHeight, endTime - startTime);
        }
        // The engine receives the time since the clip start, in microseconds.
        engine.update(timeUs - startTime);
    }

    @Override
    public void drawRenderObj(Map<String, Object> args) {
        if (mProgramObject == -1) {
            return;
        }
        String renderMode = (String) args.get("renderMode");
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            // The output is cleared to transparent rather than opaque black, so pixels with no
            // particle stay transparent.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
        }
        GLLog.resetActiveTexture(0);
        GLES20.glUseProgram(mProgramObject);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix"), 1, false, (float[]) args.get("projectionMatrix"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix"), 1, false, (float[]) args.get("viewMatrix"), 0);
        // Blending stays enabled after this draw, and only the blend function is restored at the
        // end.
        GLES20.glEnable(GLES20.GL_BLEND);
        for (Emitter2 system : engine.emitters) {
            // Additive emitters add colour weighted by source alpha onto what lies below, while
            // the others blend over it.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, system.additiveAlpha ? GLES20.GL_ONE : GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Frames take priority over images whenever the emitter has any frames.
            List<ImageResource> images = system.frames.isEmpty() ? system.images : system.frames;
            for (Particle p : system.particles) {
                if (p.alive && !images.isEmpty()) {
                    // Math.abs keeps a negative index in range. For example, -7 with 3 images
                    // picks 7 % 3 = 1.
                    drawParticle(p, images.get(Math.abs(p.image) % images.size()));
                }
            }
        }
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLLog.checkGlError("draw particles");
    }

    private void drawParticle(Particle p, ImageResource image) {
        // Each particle uses unit 0 directly and does not draw from the shared unit counter.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture(image));
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramObject, "u_texture0"), 0);

        // View units (0..1, y down) to clip space; the size is a share of the view height.
        float cx = p.x * 2f - 1f;
        // For example, p.x 0.25 and p.y 0.25 give cx -0.5 and cy 0.5.
        float cy = 1f - p.y * 2f;
        float half = p.size;
        // Only the horizontal offset is multiplied by height/width, so squares stay square on a
        // wide view. A 1920×1080 view gives 0.5625.
        float ratio = mViewWidth > 0 && mViewHeight > 0 ? (float) mViewHeight / mViewWidth : 1f;
        float cos = (float) Math.cos(p.radian) * half;
        float sin = (float) Math.sin(p.radian) * half;
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(VERTICES_PER_PARTICLE * FLOATS_PER_VERTEX * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        // clear resets the position to 0, so each particle writes from the start of the buffer.
        vertexBuffer.clear();
        for (int i = 0; i < CORNERS.length; i += 4) {
            float dx = CORNERS[i], dy = CORNERS[i + 1];
            // Each corner is rotated by p.radian and scaled by size. For example, corner (1, -1)
            // at radian 0 with size 0.1 lands 0.1 × ratio right of the centre and 0.1 below it.
            vertexBuffer.put(cx + (dx * cos - dy * sin) * ratio).put(cy + dx * sin + dy * cos).put(0f).put(1f);
            vertexBuffer.put(CORNERS[i + 2]).put(CORNERS[i + 3]);
            // A white vertex colour carries only the particle's alpha.
            vertexBuffer.put(1f).put(1f).put(1f).put(p.alpha);
        }
        // Each vertex is 40 bytes. Positions start at float 0, texture coordinates at float 4 and
        // colour at float 6.
        int stride = FLOATS_PER_VERTEX * 4;
        bindAttribute("a_position", 0, 4, stride);
        bindAttribute("a_texCoords", 4, 2, stride);
        bindAttribute("a_color", 6, 4, stride);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTICES_PER_PARTICLE);
    }

    private void bindAttribute(String name, int offset, int size, int stride) {
        int location = GLES20.glGetAttribLocation(mProgramObject, name);
        // The buffer's current position marks where the attribute starts, so each attribute is
        // pointed at its own offset in the same buffer.
        vertexBuffer.position(offset);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(location);
    }

    /**
     * Uploads the image on its first use.
     */
    private int texture(ImageResource image) {
        Integer id = textures.get(image);
        if (id == null) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // The id is cached even when no bitmap is returned, so that image is never uploaded
            // again.
            Bitmap bitmap = image.awaitBitmap();
            if (bitmap != null) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            id = ids[0];
            textures.put(image, id);
        }
        return id;
    }

    @Override
    public void release() {
        // Cached textures are deleted before the engine and then the base resources are released.
        for (int id : textures.values()) {
            GLES20.glDeleteTextures(1, new int[] { id }, 0);
        }
        textures.clear();
        engine.release();
        super.release();
    }
}
