/*
 * Maps a microsecond range onto horizontal pixel positions and back, and lets a finger drag either
 * end of that range. Each setter stores its state and calls update(), which hides everything until
 * both a range and a positive scale are present, then places the box and handles by translation.
 * During a drag, draggedSide and draggedTime hold the moving end while range keeps the last
 * committed values, and startOf and endOf merge the two for layout. On release the dragged time is
 * folded into a new range; touch streams that begin away from a handle are passed on to the touch
 * target.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The two-handle trim overlay laid over a clip strip or a track: a boundary box over the trimmed
 * range with a handle at each end. A position turns into a time through the scaler (microseconds
 * per pixel), counted from the left padding. Dragging a handle moves its end between its limit
 * and the other end and reports the time to that side's listener; the handle touched stays
 * selected. Touches elsewhere go on to the touch target.
 */
public class TrimView extends FrameLayout {
    private static final int HANDLE_COLOR = 0xFFFFB300;
    private static final int SELECTED_HANDLE_COLOR = 0xFFFF6F00;

    public enum IndicatorSide {
        NONE,
        LEFT,
        RIGHT;

        public boolean isSide(IndicatorSide side) {
            return this == side;
        }

        public boolean differsFrom(IndicatorSide side) {
            return this != side;
        }
    }

    /**
     * The trimmed range [start, end] and the limits [min, max] its ends may move in, in
     * microseconds. The boundary box shows only when boundaryVisible is set.
     */
    public static class TrimRange {
        public final long start;
        public final long end;
        public final long min;
        public final long max;
        public final boolean boundaryVisible;

        public TrimRange(long start, long end, long min, long max, boolean boundaryVisible) {
            this.start = start;
            this.end = end;
            this.min = min;
            this.max = max;
            this.boundaryVisible = boundaryVisible;
        }
    }

    /**
     * One end's drag: onTrimming while the handle moves, onTrimEnd with its final time.
     */
    public interface TrimChangeListener {
        void onTrimStart();

        void onTrimming(long timeUs);

        void onTrimEnd(long timeUs);
    }

    public final View trimBoundaryView;
    /**
     * The border drawable the box gets at construction; setTrimBoundaryViewBackground replaces the
     * box's background but leaves this field unchanged.
     */
    public final Drawable normalBackground;
    private final View leftIndicator;
    private final View rightIndicator;
    private final int indicatorWidth;

    private AdSizeCalculator scaler;
    private TrimRange range;
    private TrimChangeListener leftListener, rightListener;
    private View touchTarget;
    private View.OnTouchListener touchTargetListener;
    /**
     * Set on a down that hits no handle while a touch target exists; it stays set until up or
     * cancel, so the rest of that stream follows the down to the target.
     */
    private boolean forwarding = false;
    private boolean indicatorVisible = true, indicatorMovable = true;
    private IndicatorSide selectedSide = IndicatorSide.NONE;
    /**
     * NONE when no drag is running; otherwise the end being dragged, whose clamped time is
     * draggedTime and is not yet written into range.
     */
    private IndicatorSide draggedSide = IndicatorSide.NONE;
    private long draggedTime;

    public TrimView(Context context) {
        this(context, null);
    }

    public TrimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        indicatorWidth = Math.round(16 * density);

        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(Math.round(2 * density), HANDLE_COLOR);
        normalBackground = border;

        trimBoundaryView = new View(context);
        trimBoundaryView.setBackground(normalBackground);
        // The box starts zero wide; update() sets its width from the range and moves it with
        // translationX.
        addView(trimBoundaryView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        leftIndicator = new View(context);
        addView(leftIndicator, new LayoutParams(indicatorWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        rightIndicator = new View(context);
        addView(rightIndicator, new LayoutParams(indicatorWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // With no range or scaler yet, this hides the box and both handles.
        update();
    }

    public void setLeftOnValueChangeListener(TrimChangeListener listener) {
        leftListener = listener;
    }

    public void setRightOnValueChangeListener(TrimChangeListener listener) {
        rightListener = listener;
    }

    /**
     * The view under this one that takes the touches no handle takes; listener (when given)
     * receives them in that view's coordinates.
     */
    public void setTouchTarget(View target, View.OnTouchListener listener) {
        touchTarget = target;
        touchTargetListener = listener;
    }

    public void setScaler(AdSizeCalculator scaler) {
        this.scaler = scaler;
        update();
    }

    /**
     * A null range hides the box and the handles.
     */
    public void setReferrer(TrimRange range) {
        this.range = range;
        update();
    }

    public void setIndicatorVisible(boolean visible) {
        indicatorVisible = visible;
        update();
    }

    public void setIndicatorMovable(boolean movable) {
        indicatorMovable = movable;
    }

    public void clearSelection() {
        selectedSide = IndicatorSide.NONE;
        update();
    }

    public IndicatorSide getSelectedIndicatorSide() {
        return selectedSide;
    }

    public void setTrimBoundaryViewBackground(Drawable background) {
        trimBoundaryView.setBackground(background);
    }

    /**
     * Drops the range, the selection and any drag.
     */
    public void reset() {
        range = null;
        selectedSide = IndicatorSide.NONE;
        draggedSide = IndicatorSide.NONE;
        forwarding = false;
        update();
    }

    private boolean isScaled() {
        // A positive scale is required because toX divides by it.
        return range != null && scaler != null && scaler.scale > 0;
    }

    /**
     * Example: scale 1000 and left padding 10 put 2,500,000 µs at 10 + 2500 = 2510 px;
     * toTime(2510) gives (2510 − 10) × 1000 = 2,500,000 back, rounded to the nearest microsecond.
     */
    private float toX(long timeUs) {
        return getPaddingLeft() + (float) (timeUs / scaler.scale);
    }

    private long toTime(float x) {
        return Math.round((x - getPaddingLeft()) * scaler.scale);
    }

    private long startOf() {
        return draggedSide == IndicatorSide.LEFT ? draggedTime : range.start;
    }

    private long endOf() {
        return draggedSide == IndicatorSide.RIGHT ? draggedTime : range.end;
    }

    private void update() {
        boolean shown = isScaled();
        // Handle colours are reset on every call, so a change of selectedSide shows after any
        // update.
        trimBoundaryView.setVisibility(shown && range.boundaryVisible ? VISIBLE : GONE);
        leftIndicator.setVisibility(shown && indicatorVisible ? VISIBLE : GONE);
        rightIndicator.setVisibility(shown && indicatorVisible ? VISIBLE : GONE);
        leftIndicator.setBackgroundColor(selectedSide == IndicatorSide.LEFT ? SELECTED_HANDLE_COLOR : HANDLE_COLOR);
        rightIndicator.setBackgroundColor(selectedSide == IndicatorSide.RIGHT ? SELECTED_HANDLE_COLOR : HANDLE_COLOR);
        if (!shown) {
            return;
        }
        float left = toX(startOf());
        float right = toX(endOf());
        trimBoundaryView.setTranslationX(left);
        // A range whose end lies before its start gives a zero-wide box rather than a negative
        // width.
        trimBoundaryView.getLayoutParams().width = Math.max(0, Math.round(right - left));
        trimBoundaryView.requestLayout();
        leftIndicator.setTranslationX(left);
        // The left handle's left edge sits on the start and the right handle's right edge on the
        // end, so both lie inside the box.
        rightIndicator.setTranslationX(right - indicatorWidth);
    }

    /**
     * The handle within a handle's width of x; the nearer one when both are.
     */
    private IndicatorSide hitIndicator(float x) {
        if (!isScaled() || !indicatorVisible || !indicatorMovable) {
            return IndicatorSide.NONE;
        }
        // Distances are measured to each handle's centre at the committed range. Example:
        // indicatorWidth 16 and a start at x = 100 put the left centre at 108, so a touch at 120
        // (distance 12 ≤ 16) hits it. When both are in reach the nearer wins, and a tie goes to
        // the right.
        float leftDistance = Math.abs(x - (toX(range.start) + indicatorWidth / 2f));
        float rightDistance = Math.abs(x - (toX(range.end) - indicatorWidth / 2f));
        if (Math.min(leftDistance, rightDistance) > indicatorWidth) {
            return IndicatorSide.NONE;
        }
        return leftDistance < rightDistance ? IndicatorSide.LEFT : IndicatorSide.RIGHT;
    }

    /**
     * The left end stays within [min, end] and the right within [start, max], so the ends may meet
     * but not cross. Example: min 0, end 5,000,000: a left drag to −300,000 gives 0, and one to
     * 6,000,000 gives 5,000,000.
     */
    private long clamp(IndicatorSide side, long timeUs) {
        return side == IndicatorSide.LEFT
                ? Math.max(range.min, Math.min(timeUs, range.end))
                : Math.min(range.max, Math.max(timeUs, range.start));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            IndicatorSide side = hitIndicator(event.getX());
            // Whether the stream is forwarded is decided once, at the down.
            forwarding = side == IndicatorSide.NONE && touchTarget != null;
            if (side != IndicatorSide.NONE) {
                selectedSide = side;
                draggedSide = side;
                // The drag starts at the committed time, so a down followed only by cancel leaves
                // that end where it was.
                draggedTime = side == IndicatorSide.LEFT ? range.start : range.end;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                update();
                TrimChangeListener listener = listenerOf(side);
                if (listener != null) {
                    listener.onTrimStart();
                }
                return true;
            }
        } else if (draggedSide != IndicatorSide.NONE && range != null) {
            IndicatorSide side = draggedSide;
            // A cancel's coordinates are ignored; the end keeps the last time taken from a move.
            if (action != MotionEvent.ACTION_CANCEL) {
                draggedTime = clamp(side, toTime(event.getX()));
            }
            // Any other action during a drag, such as a second finger, still updates draggedTime
            // but redraws nothing and reports nothing.
            TrimChangeListener listener = listenerOf(side);
            if (action == MotionEvent.ACTION_MOVE) {
                update();
                if (listener != null) {
                    listener.onTrimming(draggedTime);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The handle stays where it was let go until a new range is given.
                range = new TrimRange(startOf(), endOf(), range.min, range.max, range.boundaryVisible);
                draggedSide = IndicatorSide.NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                update();
                if (listener != null) {
                    // This reads the rebuilt range, so it equals the final clamped draggedTime.
                    listener.onTrimEnd(side == IndicatorSide.LEFT ? range.start : range.end);
                }
            }
            // Every event after the down of a handle drag is consumed, so nothing of it reaches
            // the touch target.
            return true;
        }
        if (forwarding) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                forwarding = false;
            }
            return forward(event);
        }
        // A down on no handle with no touch target returns false here, so this view gets no more
        // of that stream.
        return false;
    }

    private TrimChangeListener listenerOf(IndicatorSide side) {
        return side == IndicatorSide.LEFT ? leftListener : rightListener;
    }

    private boolean forward(MotionEvent event) {
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationOnScreen(mine);
        touchTarget.getLocationOnScreen(theirs);
        // A copy is offset so the event the framework passed in stays unchanged, and it is
        // recycled once the target returns. Example: this view at screen (0, 200) and the target
        // at (0, 260) shift the copy by (0, −60) into the target's coordinates.
        MotionEvent copy = MotionEvent.obtain(event);
        copy.offsetLocation(mine[0] - theirs[0], mine[1] - theirs[1]);
        boolean handled = touchTargetListener != null
                ? touchTargetListener.onTouch(touchTarget, copy) : touchTarget.dispatchTouchEvent(copy);
        copy.recycle();
        return handled;
    }
}
