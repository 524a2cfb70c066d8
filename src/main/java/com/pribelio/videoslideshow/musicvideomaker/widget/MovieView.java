/*
 * CLVideoView that every constructor sets to raw TextureView rendering with a 16:9 display aspect
 * ratio. getTextureView casts getContentView() to TextureView, so it relies on the content view
 * being a TextureView under that render mode.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.torletro.media.video.CLVideoView;

public class MovieView extends CLVideoView {

    public MovieView(Context context) {
        super(context);
        configureView();
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureView();
    }

    public MovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureView();
    }

    private void configureView() {
        setRenderMode(RenderMode.RAW_TEXTURE_VIEW);
        setDisplayAspectRatio(16.0 / 9.0);
    }

    public TextureView getTextureView() {
        return (TextureView) getContentView();
    }
}
