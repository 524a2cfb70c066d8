/*
 * Makes a four-vertex quad in triangle-strip order from values read once out of FloatParam objects
 * at build time. The quad can take a texture sub-rectangle, a given size and a rotation.
 * Builder.build first chooses the geometry, then applies a rotation matrix, then falls back to a
 * default full quad or GLShape.EMPTY. Each constructor passes copies of the shared default arrays
 * to setGeometry, which fills the GLShape fields and calls updateBuffers. isTransformed tells
 * whether four given params differ from the full range 0, 0, 1, 1.
 */
package com.torletro.cesar.glrender;

import android.opengl.Matrix;

import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.Param;

import java.util.Arrays;

public final class RotatedPlane extends GLShape {
   private static final float[] axisX = { 1.0f, 0.0f, 0.0f };
   private static final float[] axisY = { 0.0f, 1.0f, 0.0f };
   private static final float[] axisZ = { 0.0f, 0.0f, 1.0f };
   /**
    * Holds (s, t) per corner in the order top-left, top-right, bottom-left, bottom-right; t = 0 is
    * the top.
    */
   private static final float[] defaultTexCoords = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
   /**
    * Holds four (x, y, z, w) corners covering -1 to 1, in the same corner order as
    * defaultTexCoords.
    */
   private static final float[] defaultVertices = { -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, -1.0f, -1.0f,
         0.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f };

   public static final class Builder {
      private Param xParam;
      private Param yParam;
      private Param widthParam;
      private Param heightParam;
      private float[] vertices;
      private float width;
      private float height;
      private Param rotateXParam;
      private Param rotateYParam;
      private Param rotateZParam;
      /**
       * Read by build only when neither geometry nor rotation was set; true then gives
       * GLShape.EMPTY and false gives a default quad.
       */
      public boolean useDefault;

      /**
       * These params must be FloatParam. Only current[0] is read, and only inside build, so later
       * changes do not reach a plane already built.
       */
      public final RotatedPlane.Builder setBounds(Param x, Param y, Param width, Param height) {
         xParam = x;
         yParam = y;
         widthParam = width;
         heightParam = height;
         return this;
      }

      public final Builder setRotation(Param rotateX, Param rotateY, Param rotateZ) {
         rotateXParam = rotateX;
         rotateYParam = rotateY;
         rotateZParam = rotateZ;
         return this;
      }

      public final GLShape build() {
         GLShape plane = null;

         // Checks in this order: the stored array first, then the four bounds, then a non-zero
         // width and height.
         if (vertices != null) {
            plane = new RotatedPlane(vertices);
         } else if ((xParam != null) && (yParam != null) && (widthParam != null) && (heightParam != null)) {
            float x = ((FloatParam) xParam).current[0];
            float y = ((FloatParam) yParam).current[0];
            float width = ((FloatParam) widthParam).current[0];
            float height = ((FloatParam) heightParam).current[0];
            // The corners go to the constructor that takes texture coordinates, so the bounds pick
            // part of the texture on the default quad. For example, x = 0.25, y = 0, width = 0.5,
            // height = 1 gives s from 0.25 to 0.75 over the full t range. The array stays in the
            // builder, so a second build() takes the first branch.
            vertices = new float[] { x, y, (x + width), y, x, (y + height), (x + width), (height + y) };
            plane = new RotatedPlane(vertices);
         } else if ((width != 0.0f) && (height != 0.0f)) {
            plane = new RotatedPlane(width, height);
         }

         // All three angles must be set, and a missing one skips rotation. If no plane exists yet,
         // one is created so that a rotation alone still has a quad.
         if ((rotateXParam != null) && (rotateYParam != null) && (rotateZParam != null)) {
            if (plane == null) {
               plane = new RotatedPlane();
            }

            float matrix[] = new float[16];
            Matrix.setIdentityM(matrix, 0);
            // rotateM multiplies on the right, so the matrix is Rx * Ry * Rz and a vertex turns
            // about Z first, then Y, then X; angles are in degrees.
            Matrix.rotateM(matrix, 0, ((FloatParam) rotateXParam).current[0], axisX[0], axisX[1], axisX[2]);
            Matrix.rotateM(matrix, 0, ((FloatParam) rotateYParam).current[0], axisY[0], axisY[1], axisY[2]);
            Matrix.rotateM(matrix, 0, ((FloatParam) rotateZParam).current[0], axisZ[0], axisZ[1], axisZ[2]);
            plane.applyMatrix(matrix);
         }

         if (plane == null) {
            if (useDefault) {
               plane = GLShape.EMPTY;
            } else {
               plane = new RotatedPlane();
            }
         }
         return plane;
      }
   }

   private RotatedPlane() {
      // Copies keep each instance from sharing or changing the static default arrays.
      this.setGeometry(Arrays.copyOf(defaultTexCoords, defaultTexCoords.length),
            Arrays.copyOf(defaultVertices, defaultVertices.length));
   }

   private RotatedPlane(float width, float height) {
      // Centred on the origin: width 2 and height 1 give x from -1 to 1 and y from -0.5 to 0.5.
      float halfWidth = width / 2.0f, halfHeight = height / 2.0f;
      float quad[] = new float[] { -halfWidth, halfHeight, 0.0f, 1.0f, halfWidth, halfHeight, 0.0f, 1.0f, -halfWidth,
            -halfHeight, 0.0f, 1.0f, halfWidth, -halfHeight, 0.0f, 1.0f };
      this.setGeometry(Arrays.copyOf(defaultTexCoords, defaultTexCoords.length), quad);
   }

   private RotatedPlane(float[] texCoords) {
      // Only the texture coordinates vary here, and the positions are the default quad; the given
      // array is kept by reference.
      this.setGeometry(texCoords, Arrays.copyOf(defaultVertices, defaultVertices.length));
   }

   private void setGeometry(float[] texCoords, float[] vertices) {
      this.vertices = vertices;
      // Sized for four vertices of four floats each; a vertices array longer than 16 would make
      // arraycopy throw.
      this.transformedVertices = new float[16];
      System.arraycopy(this.vertices, 0, this.transformedVertices, 0, this.vertices.length);
      this.texCoords = texCoords;
      this.vertexCount = 4;
      this.updateBuffers();
   }

   public static boolean isTransformed(Param xParam, Param yParam, Param widthParam, Param heightParam) {
      if ((xParam != null) && (yParam != null) && (widthParam != null) && (heightParam != null)) {
         // Identity bounds are x = 0, y = 0, width = 1, height = 1; any other value, such as a
         // height of 0.5, counts as transformed, and any null param gives false.
         if (((((FloatParam) xParam).current[0] != 0.0f) || (((FloatParam) yParam).current[0] != 0.0f))
               || ((((FloatParam) widthParam).current[0] != 1.0f) || (((FloatParam) heightParam).current[0] != 1.0f))) {
            return true;
         }
      }
      return false;
   }
}
