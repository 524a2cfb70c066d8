package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pribelio.videoslideshow.musicvideomaker.R;

/**
 * The box of the selected sticker over the preview; it fills the preview area. The sticker's
 * picture sits in a frame (contentView) at position (its centre) with size and degree, a button at
 * each of two corners: the top-left one (rz_control_corner_left_top) goes to the corner button
 * listener, dragging the bottom-right one resizes the box (keeping its shape) and turns it around
 * its centre, dragging the picture moves it. The degree passes through the degree listener (to
 * snap it) and every change is reported to the resize listener as the box's top-left corner, size
 * and degree. Touches outside the box pass on to the views under it.
 */
public class ResizerView extends FrameLayout {
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_RESIZE = 2;

    public interface ResizeListener {
        void onResize(float x, float y, float width, float height, float degree);
    }

    public interface DegreeListener {
        float adjustDegree(float degree);
    }

    public interface CornerButtonClickListener {
        void onClick(View view);
    }

    /**
     * The centre of the picture, in this view's coordinates.
     */
    public final PointF position = new PointF();
    /**
     * The picture's width and height.
     */
    public final PointF size = new PointF();
    public float degree;
    /**
     * The frame of the picture and the corner buttons, turned by degree.
     */
    public final View contentView;

    private final ImageView imageView;
    private final int buttonSize;
    private final int minSize;
    private ResizeListener resizeListener;
    private DegreeListener degreeListener;
    private CornerButtonClickListener cornerButtonClickListener;

    private int mode = MODE_NONE;
    private final PointF touchStart = new PointF();
    private final PointF positionStart = new PointF();
    private final PointF sizeStart = new PointF();
    private float degreeStart;

    public ResizerView(Context context) {
        this(context, null);
    }

    public ResizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        buttonSize = Math.round(24 * density);
        minSize = Math.round(16 * density);

        FrameLayout frame = new FrameLayout(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(Math.max(1, Math.round(density)), Color.WHITE);
        imageView.setBackground(border);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.setMargins(buttonSize / 2, buttonSize / 2, buttonSize / 2, buttonSize / 2);
        frame.addView(imageView, imageParams);

        ImageView deleteButton = new ImageView(context);
        deleteButton.setId(R.id.rz_control_corner_left_top);
        deleteButton.setImageResource(android.R.drawable.ic_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cornerButtonClickListener != null) {
                    cornerButtonClickListener.onClick(v);
                }
            }
        });
        frame.addView(deleteButton, new LayoutParams(buttonSize, buttonSize, Gravity.LEFT | Gravity.TOP));

        ImageView resizeHandle = new ImageView(context);
        resizeHandle.setImageResource(android.R.drawable.ic_menu_rotate);
        frame.addView(resizeHandle, new LayoutParams(buttonSize, buttonSize, Gravity.RIGHT | Gravity.BOTTOM));

        contentView = frame;
        addView(contentView, new LayoutParams(0, 0));
    }

    public void setContent(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setResizeListener(ResizeListener listener) {
        resizeListener = listener;
    }

    public void setDegreeListener(DegreeListener listener) {
        degreeListener = listener;
    }

    public void setCornerButtonClickListener(CornerButtonClickListener listener) {
        cornerButtonClickListener = listener;
    }

    /**
     * From the top-left corner of a picture of this size to its centre.
     */
    public PointF getCenterOffset(float width, float height) {
        return new PointF(width / 2, height / 2);
    }

    /**
     * Lays the frame out at position, size and degree.
     */
    public void applyTransform() {
        int width = Math.round(size.x) + buttonSize;
        int height = Math.round(size.y) + buttonSize;
        LayoutParams params = (LayoutParams) contentView.getLayoutParams();
        params.width = width;
        params.height = height;
        contentView.setLayoutParams(params);
        contentView.setX(position.x - width / 2f);
        contentView.setY(position.y - height / 2f);
        contentView.setPivotX(width / 2f);
        contentView.setPivotY(height / 2f);
        contentView.setRotation(degree);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = hitTest(x, y);
                if (mode == MODE_NONE) {
                    return false;
                }
                touchStart.set(x, y);
                positionStart.set(position);
                sizeStart.set(size);
                degreeStart = degree;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_MOVE) {
                    position.set(positionStart.x + x - touchStart.x, positionStart.y + y - touchStart.y);
                } else if (mode == MODE_RESIZE) {
                    resizeTo(x, y);
                } else {
                    return false;
                }
                applyTransform();
                reportResize();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = mode != MODE_NONE;
                mode = MODE_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return handled;
            default:
                return mode != MODE_NONE;
        }
    }

    /**
     * The size follows the distance from the centre to the finger, the degree its direction,
     * both against where the drag began.
     */
    private void resizeTo(float x, float y) {
        float startDx = touchStart.x - position.x;
        float startDy = touchStart.y - position.y;
        float dx = x - position.x;
        float dy = y - position.y;
        double startDistance = Math.hypot(startDx, startDy);
        float scale = startDistance > 0 ? (float) (Math.hypot(dx, dy) / startDistance) : 1f;
        scale = Math.max(scale, minSize / Math.max(1f, Math.min(sizeStart.x, sizeStart.y)));
        size.set(sizeStart.x * scale, sizeStart.y * scale);
        double turned = Math.toDegrees(Math.atan2(dy, dx) - Math.atan2(startDy, startDx));
        float newDegree = (float) (((degreeStart + turned) % 360 + 360) % 360);
        degree = degreeListener != null ? degreeListener.adjustDegree(newDegree) : newDegree;
    }

    /**
     * The point turned back by degree around the centre: within a button's reach of the
     * bottom-right corner it resizes, within the picture it moves.
     */
    private int hitTest(float x, float y) {
        if (getVisibility() != VISIBLE || size.x <= 0 || size.y <= 0) {
            return MODE_NONE;
        }
        double angle = Math.toRadians(-degree);
        float dx = x - position.x;
        float dy = y - position.y;
        float rx = (float) (dx * Math.cos(angle) - dy * Math.sin(angle));
        float ry = (float) (dx * Math.sin(angle) + dy * Math.cos(angle));
        if (Math.hypot(rx - size.x / 2, ry - size.y / 2) <= buttonSize) {
            return MODE_RESIZE;
        }
        if (Math.abs(rx) <= size.x / 2 && Math.abs(ry) <= size.y / 2) {
            return MODE_MOVE;
        }
        return MODE_NONE;
    }

    private void reportResize() {
        if (resizeListener != null) {
            PointF offset = getCenterOffset(size.x, size.y);
            resizeListener.onResize(position.x - offset.x, position.y - offset.y, size.x, size.y, degree);
        }
    }
}
