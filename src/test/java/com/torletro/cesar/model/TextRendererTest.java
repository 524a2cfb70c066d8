/*
 * Renders titles with TextRenderer and MediaTitle into bitmaps, then finds where each colour was
 * drawn by scanning pixels. The checks cover where the face, border and shadow sit, how alignment
 * and rotation place the text box, and placement taken from a title effect's parameters when no
 * coordinates are set.
 */
package com.torletro.cesar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRendererTest {
    private static final int W = 320, H = 180;

    private static TextRenderer title(String text) {
        final TextRenderer renderer = new TextRenderer();
        // Font size 0.2 is given relative to the frame. Height comes before width here and in
        // setSize.
        renderer.setFontAndSize(null, 0.2f, H, W);
        // Both style colours are white, so the face can be found as white pixels.
        renderer.setFontStyle(Color.WHITE, Color.WHITE, 2, 1, null, 0);
        renderer.setText(text);
        renderer.setSize(H, W);
        return renderer;
    }

    /**
     * Bounds of the pixels close to the colour, or an empty rect.
     */
    private static Rect area(Bitmap bitmap, int color) {
        // The rect starts empty, and each matching pixel widens it by union. If no pixel matches,
        // it stays empty.
        final Rect area = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                final int p = bitmap.getPixel(x, y);
                // A pixel counts when its alpha is above 200 and each RGB channel is within 40 of
                // the target. This lets edge-smoothed pixels near the colour match too.
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 40
                        && Math.abs(Color.green(p) - Color.green(color)) < 40 && Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    area.union(new Rect(x, y, x + 1, y + 1));
                }
            }
        }
        return area;
    }

    @Test
    public void titleDrawsFaceBorderAndShadowAroundItsPosition() {
        final TextRenderer renderer = title("HI");
        renderer.setCoordinates(0.5f, 0.5f, 0f, 0f, 2, 2, 0);
        renderer.setBorderEnabled(true);
        renderer.setBorder(0.1f, Color.RED, Color.RED);
        renderer.setShadowEnabled(true);
        renderer.setShadow(Color.BLUE, 8, false);
        final Bitmap bitmap = renderer.render();
        assertEquals(W, bitmap.getWidth());
        assertEquals(H, bitmap.getHeight());

        final Rect face = area(bitmap, Color.WHITE);
        // The face must stay inside the middle half of the width and the middle two thirds of the
        // height.
        assertTrue(face.toString(), !face.isEmpty() && face.left > W / 4 && face.right < W * 3 / 4 && face.top > H / 6 && face.bottom < H * 5 / 6);
        final Rect border = area(bitmap, Color.RED);
        // The border reaches beyond the face on both sides.
        assertTrue(border.toString(), border.left < face.left && border.right > face.right);
        final Rect shadow = area(bitmap, Color.BLUE);
        // The shadow, offset by 8, reaches past the border to the right and below.
        assertTrue(shadow.toString(), shadow.right > border.right && shadow.bottom > border.bottom);
        // A pixel near the corner stays fully transparent, so the background is not filled.
        assertEquals(0, Color.alpha(bitmap.getPixel(5, 5)));
    }

    @Test
    public void alignmentAndRotationPlaceTheBox() {
        TextRenderer renderer = title("HI");
        renderer.setCoordinates(0.5f, 0.5f, 0f, 0f, 1, 1, 0);
        Rect face = area(renderer.render(), Color.WHITE);
        // Alignment 1, 1 at the centre puts the whole box above and to the left of the centre
        // point.
        assertTrue(face.toString(), !face.isEmpty() && face.right <= W / 2 && face.bottom <= H / 2);

        renderer = title("HIHIHI");
        renderer.setCoordinates(0.5f, 0.5f, 0f, 0f, 2, 2, 90);
        face = area(renderer.render(), Color.WHITE);
        // A 90° rotation makes the wide six-letter text taller than it is wide.
        assertTrue(face.toString(), face.height() > face.width());
    }

    @Test
    public void withoutCoordinatesTheTitleEffectPlacesTheText() {
        final EffectDefinition effect = new EffectDefinition("Plain", "Plain", "Title", null, null, null, null, null, null, null, true);
        final FloatParam x = new FloatParam(1f, 0f, 0.75f);
        x.setName("positionX");
        effect.addParam(x);
        final IntParam align = new IntParam(1, 0, 0, 0);
        align.setName("horizontalAlign");
        effect.addParam(align);

        final MediaTitle mediaTitle = new MediaTitle();
        mediaTitle.setEffect(effect);
        mediaTitle.renderer.setFontAndSize(null, 0.1f, H, W);
        mediaTitle.renderer.setFontStyle(Color.WHITE, Color.WHITE, 2, 1, null, 0);
        mediaTitle.renderer.setText("HI");
        mediaTitle.setSize(W, H);
        final Rect face = area(mediaTitle.getBitmap(0, false), Color.WHITE);
        // With no coordinates set, the effect's positionX and horizontalAlign place the text. Its
        // left edge lands within 2 pixels of three quarters of the width, in the top third.
        assertTrue(face.toString(), !face.isEmpty() && face.left >= W * 3 / 4 - 2 && face.top < H / 3);
    }
}
