/*
 * Builds a 32 by 32 grid of vertices covering clip space from -1 to 1 and draws it as one indexed
 * triangle strip. The constructor fills the vertex, texture coordinate and index arrays held by
 * GLShape and this class. draw creates the GL buffers on its first call. On every call it then
 * binds texture coordinates from client memory and positions from the vertex buffer. Every GL call
 * is in draw, so draw must run on a thread with a current GL context.
 */
package com.torletro.cesar.glrender;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class GridPlane extends GLShape {
   /**
    * GL buffer ids filled by glGenBuffers; zero means no buffer, and draw then skips the geometry.
    */
   final int[] vertexBuffer = new int[1];
   final int[] indexBuffer = new int[1];
   private ShortBuffer indices = null;
   private int indexCount;
   /**
    * Set after the first attempt to create buffers, whether or not it worked, so generation is
    * tried only once.
    */
   private boolean buffersReady = false;
   public static final class Token {
   }

   public static final class Builder {
      public final GridPlane build() {
         return new GridPlane();
      }
   }

   private GridPlane() {
      try {
         int i, j, p, q;
         float f, g;

         final int gridWidth = 32;
         final int gridHeight = 32;

         // Uses four floats per vertex (x, y, z, w) and two per texture coordinate, so 1024
         // vertices give 4096 and 2048 floats.
         this.vertices = new float[(gridWidth * gridHeight) * 4];
         this.texCoords = new float[(gridWidth * gridHeight) * 2];

         for (j = 0, i = 0, p = 0, q = 0; j < gridHeight; j++) {
            for (i = 0; i < gridWidth; i++) {
               // f runs from 0 to 1 left to right and g from 1 to 0 top to bottom; for example, i
               // = 31, j = 0 gives x = 1, y = 1. Texture t is 1 - g, so t = 0 on the top row.
               f = ((float) i) / ((float) (gridWidth - 1));
               g = 1.0f - ((float) j) / ((float) (gridHeight - 1));

               this.vertices[p++] = -1.0f + 2 * f;
               this.vertices[p++] = -1.0f + 2 * g;
               this.vertices[p++] = 0.0f;
               this.vertices[p++] = 1.0f;

               this.texCoords[q++] = f;
               this.texCoords[q++] = 1.0f - g;
            }
         }

         // The transformed copy starts equal to the base vertices, and vertexCount is 4096 / 4 =
         // 1024.
         this.transformedVertices = new float[this.vertices.length];
         System.arraycopy(this.vertices, 0, this.transformedVertices, 0, this.vertices.length);
         this.vertexCount = this.transformedVertices.length / 4;

         // one triangle strip over all rows, joined by repeated (degenerate) indices
         int strip[] = new int[(gridWidth + 1) * 2 * (gridHeight - 1) - 2];
         // Each row pair adds 64 indices; rows after the first add a leading repeat, and all but
         // the last pair add a trailing repeat. That gives 31 * 64 + 30 + 30 = 2044, which matches
         // the array size 33 * 62 - 2.
         for (j = 0, p = 0; j < (gridHeight - 1); j++) {
            if (j > 0) {
               // Repeating the first vertex of row j, right after the trailing repeat of the
               // previous pass, makes zero-area triangles that link the rows without drawing
               // anything between them.
               strip[p++] = j * gridWidth;
            }
            for (i = 0; i < gridWidth; i++) {
               strip[p++] = i + j * gridWidth;
               strip[p++] = i + (j + 1) * gridWidth;
            }
            if (j < (gridHeight - 2)) {
               strip[p++] = ((j + 1) * gridWidth) + (gridWidth - 1);
            }
         }

         this.indexCount = strip.length;
         // Allocates two bytes per short index, 2044 * 2 = 4088 bytes, in native byte order.
         this.indices = ByteBuffer.allocateDirect(((gridWidth + 1) * 2 * (gridHeight - 1) - 2) * 2).order(
               ByteOrder.nativeOrder()).asShortBuffer();

         short[] s_array = new short[strip.length];
         // The largest index is 1023, so the cast to short loses nothing.
         for (i = 0; i < s_array.length; i++)
            s_array[i] = (short) strip[i];
         // Rewound to 0 so that glBufferData reads from the start.
         this.indices.put(s_array).position(0);

         updateBuffers();
      } catch (Throwable e) {
         // Any failure is only logged, and build() still returns the object.
         Log.w("GLIBOsPlane", e);
      }
   }

   @Override
   protected final void draw(int program) {
      if (this.buffersReady == false) {
         // initialize VBOs
         GLES20.glGenBuffers(1, vertexBuffer, 0);
         GLES20.glGenBuffers(1, indexBuffer, 0);

         // Data is uploaded only when both ids are non-zero; vertexFloatBuffer comes from GLShape
         // and holds 4-byte floats, hence 4 * capacity bytes.
         if (vertexBuffer[0] > 0 && indexBuffer[0] > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * vertexFloatBuffer.capacity(), vertexFloatBuffer,
                  GLES20.GL_STATIC_DRAW);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indices.capacity(), indices, GLES20.GL_STATIC_DRAW);

            // Unbinding afterwards lets later client-side pointer calls, such as the texture
            // coordinates below, read from memory instead of from this buffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, GLES20.GL_NONE);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, GLES20.GL_NONE);
         } else {
            Log.e("GLIBOsPlane", "Cannot bind VBOs");
         }

         this.buffersReady = true;
      }

      // Texture coordinates are set while no array buffer is bound, so texCoordBuffer is read from
      // client memory; after the bind below, that last argument would be taken as an offset.
      int aTextureCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoords");
      GLLog.checkGlError("glGetAttribLocation");
      GLES20.glVertexAttribPointer(aTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
      GLLog.checkGlError("glVertexAttribPointer");
      GLES20.glEnableVertexAttribArray(aTextureCoordHandle);
      GLLog.checkGlError("glEnableVertexAttribArray");

      // Without both buffers nothing is drawn, although the texture coordinate attribute stays
      // enabled.
      if (vertexBuffer[0] > 0 && indexBuffer[0] > 0) {
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
         int aPositionHandle = GLES20.glGetAttribLocation(program, "a_position");
         GLLog.checkGlError("glGetAttribLocation");
         // The stride of 16 is four floats of four bytes each, read from offset 0 of the bound
         // buffer.
         GLES20.glVertexAttribPointer(aPositionHandle, 4, GLES20.GL_FLOAT, false, 16, 0);
         GLLog.checkGlError("glVertexAttribPointer");
         GLES20.glEnableVertexAttribArray(aPositionHandle);
         GLLog.checkGlError("glEnableVertexAttribArray");

         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
         // Draws 2044 unsigned-short indices starting at offset 0 of the bound index buffer.
         GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, GLES20.GL_NONE);
         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, GLES20.GL_NONE);
      }
   }
}
