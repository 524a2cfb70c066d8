/*
 * Glide target that puts each loaded resource, cast to Bitmap, into view.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

final class CoverImageTarget extends SimpleTarget {
    final NativeAdLayout layout;
    final ImageView view;

    CoverImageTarget(NativeAdLayout layout, ImageView view) {
        super();
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final void onResourceReady(Object resource, GlideAnimation glideAnimation) {
        // The cast expects a Bitmap load; any other resource type throws ClassCastException.
        Bitmap result = (Bitmap) resource;
        this.view.setImageBitmap(result);
    }
}
