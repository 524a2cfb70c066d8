/*
 * Describes a watermark drawable and where it sits in the video frame, as fractions of a 1280×720
 * reference size whose sides are swapped for portrait. The drawable is looked up by name, and all
 * ratios come from the fixed 314×81 watermark size rather than from the loaded image size. The
 * private constructor limits instances to HD and SD.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;

import com.torletro.util.Size;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.util.BitmapUtils;

public final class WatermarkImage {
    private final Size watermarkSize = new Size(314, 81);
    private final Size screenSize = new Size(1280, 720);
    private final int margin = 24;
    public final String resourceName;
    public final int resourceId;
    public final Size image;

    private WatermarkImage(String imageName) {
        resourceName = imageName;
        Context context = App.getContext();
        // getIdentifier returns 0 when no drawable has that name.
        resourceId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        image = BitmapUtils.getImageSize(resourceId);
    }

    private int getScreenWidth(boolean landscape) {
        return landscape ? screenSize.width : screenSize.height;
    }

    private int getScreenHeight(boolean landscape) {
        return landscape ? screenSize.height : screenSize.width;
    }

    /**
     * Horizontal centre of a watermark touching the right edge: landscape (1280 − 157) / 1280 ≈
     * 0.877, portrait (720 − 157) / 720 ≈ 0.782.
     */
    public final float getXRatio(boolean landscape) {
        return (getScreenWidth(landscape) - watermarkSize.width * 0.5f) / getScreenWidth(landscape);
    }

    /**
     * Centre sits half the watermark height plus the 24 margin in from the far edge: landscape
     * (720 − 40.5 − 24) / 720 ≈ 0.910.
     */
    public final float getYRatio(boolean landscape) {
        return (getScreenHeight(landscape) - watermarkSize.height * 0.5f - margin) / getScreenHeight(landscape);
    }

    public final float getWidthRatio(boolean landscape) {
        return (watermarkSize.width * 1.0f) / getScreenWidth(landscape);
    }

    /**
     * Landscape gives 81 / 720 = 0.1125 of the frame height.
     */
    public final float getHeightRatio(boolean landscape) {
        return (watermarkSize.height * 1.0f) / getScreenHeight(landscape);
    }

    /**
     * Built during class initialization, so App.getContext() must already work when
     * WatermarkImage is first used.
     */
    public static final WatermarkImage HD = new WatermarkImage("ic_water_mark_hd");
    public static final WatermarkImage SD = new WatermarkImage("ic_water_mark_sd");
}
