package com.torletro.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows video in a content view that keeps the display aspect ratio inside the space given.
 */
public class CLVideoView extends FrameLayout {

    public enum RenderMode {
        /** A plain TextureView whose SurfaceTexture the player draws into. */
        RAW_TEXTURE_VIEW
    }

    private View contentView;
    private double displayAspectRatio;

    public CLVideoView(Context context) {
        super(context);
    }

    public CLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CLVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRenderMode(RenderMode mode) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = new TextureView(getContext());
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Width over height; 0 fills the space given. */
    public void setDisplayAspectRatio(double ratio) {
        if (displayAspectRatio != ratio) {
            displayAspectRatio = ratio;
            requestLayout();
        }
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (displayAspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0 && height > 0) {
                if (width > height * displayAspectRatio) {
                    width = (int) Math.round(height * displayAspectRatio);
                } else {
                    height = (int) Math.round(width / displayAspectRatio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
