/*
 * Glide target that puts the loaded bitmap into view and then passes view and backgroundView to
 * ImageBlurHelper.blurImage. Unlike CoverBlurTarget, it takes the background view at construction
 * instead of looking it up in the layout.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pribelio.videoslideshow.musicvideomaker.util.ImageBlurHelper;

final class CoverImageBlurTarget extends SimpleTarget {
    final NativeAdLayout layout;
    final ImageView view;
    final ImageView backgroundView;

    CoverImageBlurTarget(NativeAdLayout layout, ImageView view, ImageView backgroundView) {
        super();
        this.layout = layout;
        this.view = view;
        this.backgroundView = backgroundView;
    }

    @Override
    public final void onResourceReady(Object resource, GlideAnimation glideAnimation) {
        Bitmap result = (Bitmap) resource;
        this.view.setImageBitmap(result);
        // A null background view shows the image alone.
        if (this.backgroundView != null) {
            ImageBlurHelper.blurImage(this.view, this.backgroundView);
        }

    }
}
