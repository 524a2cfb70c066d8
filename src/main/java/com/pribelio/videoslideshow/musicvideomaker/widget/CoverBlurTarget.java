/*
 * Glide target that shows the loaded bitmap in view and, when the layout holds a
 * native_ad_cover_image_background view, passes both views to ImageBlurHelper.blurImage.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.util.ImageBlurHelper;

final class CoverBlurTarget extends SimpleTarget {
    final NativeAdLayout layout;
    final ImageView view;

    CoverBlurTarget(NativeAdLayout layout, ImageView view) {
        super();
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final void onResourceReady(Object resource, GlideAnimation glideAnimation) {
        // The cast expects a Bitmap load; any other resource type throws ClassCastException.
        Bitmap originImage = (Bitmap) resource;
        this.view.setImageBitmap(originImage);
        // Looked up on every delivery, so a layout without this view simply shows the image.
        ImageView blurredImage = (ImageView) this.layout.findViewById(R.id.native_ad_cover_image_background);
        if (blurredImage != null) {
            ImageBlurHelper.blurImage(this.view, blurredImage);
        }

    }
}
