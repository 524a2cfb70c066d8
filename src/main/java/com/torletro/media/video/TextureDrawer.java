/*
 * Compiles and links a shader program when built and keeps the quad in a direct buffer. Each
 * draw() binds the texture to unit 0, feeds the quad's positions and texture coordinates as
 * client-side arrays, and draws two triangles. The vertex shader leaves positions in clip space,
 * so the quad from -1 to 1 fills the viewport; only the texture coordinates go through the matrix.
 * Building, draw() and release() all need the same GL context current.
 */
package com.torletro.media.video;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a 2D texture over the whole current viewport.
 */
public final class TextureDrawer {
    private static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoords;\n"
            + "uniform mat4 u_TexMatrix;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    gl_Position = a_position;\n"
            + "    v_texCoords = (u_TexMatrix * vec4(a_texCoords, 0.0, 1.0)).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D u_texture0;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(u_texture0, v_texCoords);\n"
            + "}\n";
    /**
     * Strip order x, y, s, t: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] QUAD = { -1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f };

    public static final class Builder {
        private final int textureId;

        Builder(int textureId) {
            this.textureId = textureId;
        }

        /**
         * Builds the drawer's program; call on the GL thread.
         */
        public TextureDrawer build() {
            return new TextureDrawer(textureId);
        }
    }

    private final int textureId;
    private final int program;
    private final FloatBuffer quad;
    private final float[] identity = new float[16];

    public static Builder forTexture(int textureId) {
        return new Builder(textureId);
    }

    private TextureDrawer(int textureId) {
        this.textureId = textureId;
        program = GLES20.glCreateProgram();
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders are freed once the program is linked; the linked program keeps working
        // without them.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // Uses four bytes a float. The buffer is direct and in native order, as GLES20 needs for
        // client-side vertex arrays.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);
        Matrix.setIdentityM(identity, 0);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Draws the texture, its coordinates transformed by texMatrix (null: unchanged).
     */
    public void draw(float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture0"), 0);
        // A null matrix falls back to the identity, which leaves the texture coordinates as they
        // are in QUAD.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_TexMatrix"), 1, false, texMatrix != null ? texMatrix : identity, 0);
        int position = GLES20.glGetAttribLocation(program, "a_position");
        int texCoords = GLES20.glGetAttribLocation(program, "a_texCoords");
        quad.position(0);
        // Each vertex takes 16 bytes (four floats). Positions are read from float 0 of each vertex
        // and texture coordinates from float 2; the buffer position set before each call picks
        // that start.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoords, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoords);
        // The four strip vertices make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        // Only the program is deleted; the texture belongs to whoever passed in its id.
        GLES20.glDeleteProgram(program);
    }
}
