/*
 * Spawns particles at random spots inside a rectangle around the curve position, keeping only
 * spots where a mask image is not black. onCreate queues the mask image with the engine for
 * loading. The first getPosition call waits for it, copies its pixels into a direct buffer and
 * recycles the image, and onDestroy drops both. Sampling uses the engine's random source, not the
 * emitter's.
 */
package com.torletro.cesar.media.particle;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

import org.w3c.dom.Element;

public class MaskEmitter extends Emitter {

    private static final String tag = MaskEmitter.class.getSimpleName();

    protected MaskSettings settings;

    private ImageResource maskBitmap = null;
    private ByteBuffer pixels = null;
    private int bitmapWidth, bitmapHeight;
    /**
     * Size passed to ImageResource when loading the mask.
     */
    private static int textureSize = 512;

    protected static final class MaskSettings extends Emitter.Settings {
        public float rectWidth;
        public float rectHeight;
        public String maskFile;
    }

    private MaskEmitter(String emitterName, MaskSettings settings, Random rnd) {
        super(emitterName, EmitterType.mask, settings, rnd);

        this.settings = settings;
    }

    @Override
    public final void onCreate() {
        // Recycles any earlier image so that repeated onCreate calls hold only one at a time.
        if (null != maskBitmap) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        maskBitmap = new ImageResource(settings.maskFile, textureSize);
        group.addWaitingResource(maskBitmap);
    }

    @Override
    public final void onDestroy() {
        if (null != maskBitmap) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (null != pixels) {
            ((Buffer) pixels).clear();
            pixels = null;
        }
    }

    @Override
    protected Settings getSettings() {
        return settings;
    }

    @Override
    public final Vectors.Position getPosition(int index) {
        // Pixels are copied only once; later calls reuse the buffer.
        if (null == pixels) {
            if (null != pixels) {
                ((Buffer) pixels).clear();
                pixels = null;
            }
            if (null != maskBitmap) {
                Bitmap bmp = maskBitmap.awaitBitmap();
                if (null != bmp) {
                    bitmapWidth = bmp.getWidth();
                    bitmapHeight = bmp.getHeight();
                    int bytes = bmp.getByteCount();
                    // The absolute get calls below do not depend on the buffer position left by
                    // the copy.
                    pixels = ByteBuffer.allocateDirect(bytes);
                    bmp.copyPixelsToBuffer(pixels);
                }
                // The image is recycled even when no bitmap arrived. In that case pixels stays
                // null, and positions fall back to the curve position until onCreate runs again.
                maskBitmap.recycle();
                maskBitmap = null;
            }
        }

        Vectors.Position point = curvePosition();
        if (null != pixels) {
            // Rejection sampling with at most 100 tries; if every sample lands on black, the curve
            // position is returned unmoved.
            for (int i=0; i<100; ++i) {
                float x = group.random.nextFloat();
                float y = group.random.nextFloat();
                // Four bytes per pixel in row-major order; x 0.5 and y 0.5 on a 512 by 512 mask
                // reach pixel (256, 256), at byte 4 * (256 + 256 * 512) = 525312.
                int pixIndex = ((int)(bitmapWidth * x) + (int)(bitmapHeight * y) * bitmapWidth) * 4;
                byte vR = pixels.get(pixIndex + 2);
                byte vG = pixels.get(pixIndex + 1);
                byte vB = pixels.get(pixIndex);
                if ((0 == vR) && (0 == vG) && (0 == vB)) {
                    // throw this one away, the mask is black here.
                } else {
                    // Maps the sample from 0..1 onto a rectangle centred on the curve position;
                    // width 200 and x 0.75 give an offset of 50.
                    float offsetX = (x - 0.5f) * settings.rectWidth;
                    float offsetY = (y - 0.5f) * settings.rectHeight;
                    point.offset(offsetX, offsetY);

                    break;
                }
            }
        }
        return point;
    }

    public static void parseMask(Element root, String emitterName, ParticleEngine pg) {
        MaskSettings sets = new MaskSettings();
        parseSettings(root, sets);

        // Expects an EmitterAttribExt element; missing attributes leave the rectangle size at 0
        // and no mask file.
        Element element = (Element) root.getElementsByTagName("EmitterAttribExt").item(0);
        String value = element.getAttribute("RectangleWidth");
        if (! TextUtils.isEmpty(value)) {
            sets.rectWidth = Float.parseFloat(value);
        }

        value = element.getAttribute("RectangleHeight");
        if (! TextUtils.isEmpty(value)) {
            sets.rectHeight = Float.parseFloat(value);
        }

        value = element.getAttribute("MaskFile");
        if (! TextUtils.isEmpty(value)) {
            sets.maskFile = value;
        }

        MaskEmitter maskEmitter = new MaskEmitter(emitterName, sets, pg.random);
        pg.addEffect(maskEmitter);
        Emitter2.parseCommon(root, maskEmitter);
    }

}   // end of class MaskEmitter.
