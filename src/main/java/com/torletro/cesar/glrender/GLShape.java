package com.torletro.cesar.glrender;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Geometry drawn by a filter: vertices of four floats (x, y, z, w), two texture coordinates per
 * vertex, drawn as one triangle strip with the attributes a_position and a_texCoords.
 */
public abstract class GLShape {
    /**
     * A shape that draws nothing.
     */
    public static final GLShape EMPTY = new GLShape() {
        @Override
        protected void draw(int program) {
        }
    };

    protected float[] vertices;
    protected float[] transformedVertices;
    protected float[] texCoords;
    protected int vertexCount;
    protected FloatBuffer vertexFloatBuffer;
    protected FloatBuffer texCoordBuffer;

    /**
     * Fills the direct buffers from transformedVertices and texCoords.
     */
    public void updateBuffers() {
        if (transformedVertices != null) {
            vertexFloatBuffer = fill(vertexFloatBuffer, transformedVertices);
        }
        if (texCoords != null) {
            texCoordBuffer = fill(texCoordBuffer, texCoords);
        }
    }

    /**
     * A buffer is made anew only when it does not hold the values' count, so that a transform
     * applied each frame refills the same buffers.
     */
    private static FloatBuffer fill(FloatBuffer buffer, float[] values) {
        if (buffer == null || buffer.capacity() != values.length) {
            buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        buffer.position(0);
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Sets transformedVertices to the matrix m times the untransformed vertices.
     */
    public void applyMatrix(float[] m) {
        if (vertices == null) {
            return;
        }
        for (int i = 0; i + 4 <= vertices.length; i += 4) {
            Matrix.multiplyMV(transformedVertices, i, m, 0, vertices, i);
        }
        updateBuffers();
    }

    public void draw(int program, boolean renderToFbo) {
        draw(program);
    }

    protected void draw(int program) {
        if (vertexCount == 0) {
            return;
        }
        int position = GLES20.glGetAttribLocation(program, "a_position");
        GLES20.glVertexAttribPointer(position, 4, GLES20.GL_FLOAT, false, 0, vertexFloatBuffer);
        GLES20.glEnableVertexAttribArray(position);
        int texCoord = GLES20.glGetAttribLocation(program, "a_texCoords");
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLLog.checkGlError("glVertexAttribPointer");
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLLog.checkGlError("glDrawArrays");
    }
}
