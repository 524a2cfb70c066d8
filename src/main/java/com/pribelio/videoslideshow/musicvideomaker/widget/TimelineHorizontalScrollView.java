/*
 * Maps the horizontal scroll offset to a timeline position in microseconds and lets a pinch change
 * the microseconds-per-pixel scale kept in the shared AdSizeCalculator. computeScroll and scrollTo
 * turn each offset change into positionUs and call dispatchScrollUpdate, which reports
 * onScrollStarted on the first change of a scroll and onPositionChanged after that. A Handler
 * debounces three delayed messages: UPDATE reports onPositionSettled and resets the started flag,
 * PAUSE (queued on finger lift) reports onScrollPaused, and FINISHED (queued on finger down)
 * reports onScrollEnded. After a zoom, updateTrackWidths resizes the content to the rightmost clip
 * edge plus half a screen.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class TimelineHorizontalScrollView extends HorizontalScrollView {
    private static final String TAG = TimelineHorizontalScrollView.class.getSimpleName();
    /**
     * Message codes for the handler; each send first removes any pending message of the same code,
     * so a burst of calls yields a single delivery 100 ms after the last one.
     */
    private static final int SCROLL_HANDLER_MSG_UPDATE = 1;
    private static final int SCROLL_HANDLER_MSG_PAUSE = 2;
    private static final int SCROLL_HANDLER_MSG_FINISHED = 3;
    private static final int SCROLL_HANDLER_DELAY_DEFAULT = 100;
    /**
     * Set by positionToScrollX when no scroll is under way, and cleared on each touch event and
     * when touch scrolling is re-enabled; its value only travels as arg1 of the UPDATE message.
     */
    private boolean scaled;
    private ScaleListener scaleListener = new ScaleListener();
    /**
     * True from the first position change of a scroll until the next UPDATE message; it decides
     * whether dispatchScrollUpdate reports a start or a position change.
     */
    private boolean scrollStarted;
    private boolean disableTouchScrolling = false;
    private TouchScrollingHandler touchScrollingHandler;
    /**
     * Current position in microseconds, never negative; computeScroll sets it from the scroll
     * offset and positionToScrollX sets it directly.
     */
    private long positionUs = 0;
    private final List<ScrollListener> scrollListeners;
    private final AdSizeCalculator scaler;
    /**
     * Created only outside the layout editor, so it stays null in edit mode.
     */
    private Handler handler;

    private final ScaleGestureDetector scaleDetector;
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                float spanX;
                float scaleFactor;
                float focusX;
                private boolean scaleApplied = false;
                private float previousSpan;
                // Scroll offset that the running gesture keeps rescaling; it accumulates the
                // factor of every applied step rather than rereading getScrollX.
                private float startScrollX;

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    previousSpan = detector.getCurrentSpanX();
                    startScrollX = getScrollX();
                    scaleApplied = false;
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    spanX = detector.getCurrentSpanX();
                    // Ratio of the current span to the previous one, so each event applies only
                    // the change since the last event; a previous span of zero gives 1, meaning no
                    // change.
                    scaleFactor = (previousSpan > 0) ? (spanX / previousSpan) : 1;
                    focusX = detector.getFocusX();

                    // Apply the new scale only if it changes and stays within the scaler's bounds.
                    double newScale = scaler.scale / scaleFactor;
                    boolean applied;
                    // Scale is microseconds per pixel, so spreading fingers (factor above 1) lower
                    // it and zoom in, e.g. scale 20000 with factor 1.25 gives 16000; a step that
                    // would leave [minScale, maxScale] is dropped.
                    if (scaler.scale != newScale && newScale >= scaler.minScale && newScale <= scaler.maxScale) {
                        scaler.scale = newScale;
                        for (AdSizeCalculator.Listener listener : scaler.listeners) {
                            listener.onScaleChanged();
                        }
                        applied = true;
                    } else {
                        applied = false;
                    }
                    if (applied) {
                        scaleApplied = true;

                        // Handle dimension updates.
                        int existingWidth = getScrollerStart();
                        // When the widest laid-out track is non-zero but narrower than the start
                        // offset, the content is widened before scrolling so the new offset has
                        // room.
                        if (existingWidth > 0 && existingWidth < startScrollX) {
                            updateTrackWidths();
                        }

                        // Multiplying by the factor keeps the same time at the left edge: offset
                        // 100 at scale 20000 is 2,000,000 us, and offset 125 at 16000 is again
                        // 2,000,000 us. setScrollX goes through the overridden scrollTo, which
                        // updates positionUs and notifies listeners.
                        startScrollX *= scaleFactor;
                        setScrollX((int) startScrollX);
                    }

                    // Updated even when the step was rejected, so the next ratio is measured from
                    // this event.
                    previousSpan = spanX;
                    // Called on every scale event, whether or not the scale changed.
                    scaleListener.onScaleChanged();
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    // Track widths and viewport listeners are updated only if at least one step of
                    // this gesture changed the scale.
                    if (scaleApplied) {
                        // Handle dimension updates.
                        updateTrackWidths();

                        // Finish the scale.
                        for (AdSizeCalculator.Listener listener : scaler.listeners) {
                            listener.onViewportChanged();
                        }
                    }
                    // Always reported, even when the gesture changed nothing.
                    scaleListener.onScaleFinished();
                }
            };

    /**
     * Default no-op listener, so the view can call it without a null check until setScaleListener
     * replaces it.
     */
    public static class ScaleListener {
        public void onScaleChanged() {
        }

        public void onScaleFinished() {

        }
    }

    /**
     * Consulted on touch down while touch scrolling is disabled; returning true re-enables
     * scrolling and lets that touch through.
     */
    public interface TouchScrollingHandler {
        boolean onTouchDown();
    }

    /**
     * onScrollStarted fires on the first position change, onPositionChanged on later ones,
     * onPositionSettled 100 ms after the last change, onScrollPaused 100 ms after finger lift or
     * after any change that follows it, and onScrollEnded 100 ms after finger down.
     */
    public interface ScrollListener {
        void onScrollEnded();

        void onPositionChanged(long newPosition);

        void onScrollStarted();

        void onPositionSettled(long settledPosition);

        void onScrollPaused();
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SCROLL_HANDLER_MSG_FINISHED:
                    for (ScrollListener listener : scrollListeners) {
                        listener.onScrollEnded();
                    }
                    return true;
                case SCROLL_HANDLER_MSG_UPDATE:
                    // Clearing the flag makes the next position change report onScrollStarted
                    // again.
                    scrollStarted = false;
                    for (ScrollListener scrollListener : scrollListeners) {
                        scrollListener.onPositionSettled(positionUs);
                    }
                    return true;
                case SCROLL_HANDLER_MSG_PAUSE:
                    for (ScrollListener listener : scrollListeners) {
                        listener.onScrollPaused();
                    }
                    return true;
            }
            return false;
        }
    };

    public TimelineHorizontalScrollView(Context context) {
        this(context, null, 0);
    }

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Get styleable.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimelineHorizontalScrollView, defStyle, 0);
        // Pixels per second read from the attribute at index 0, 50 if unset.
        float sizePerSec = typedArray.getDimensionPixelSize(0, 50);
        // Inverted to microseconds per pixel: 50 pixels per second gives 1 / 50 * 1,000,000 =
        // 20000.
        float sizePerUs = 1.0f / sizePerSec * 1000 * 1000;
        // Init scaler.
        this.scaler = new AdSizeCalculator(context, sizePerUs);
        // Create members.
        scrollListeners = new ArrayList<>();
        if (!isInEditMode()) {
            handler = new Handler(handlerCallback);
        }
        // Others.
        scaleDetector = new ScaleGestureDetector(context, scaleGestureListener);
        typedArray.recycle();
    }

    public final void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void setScaleListener(ScaleListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    public void setTouchScrollingHandler(TouchScrollingHandler touchScrollingHandler) {
        this.touchScrollingHandler = touchScrollingHandler;
    }

    public AdSizeCalculator getScaler() {
        return scaler;
    }

    public void setDisableTouchScrolling(boolean disable) {
        this.disableTouchScrolling = disable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if (isInEditMode()) {
            return;
        }
        // Offset times microseconds per pixel, clamped at 0; listeners are told only of actual
        // changes, so scroll frames that leave the position unchanged stay silent.
        long distance = Math.round(scaler.scale * getScrollX());
        distance = Math.max(distance, 0);
        if (positionUs != distance) {
            positionUs = distance;
            dispatchScrollUpdate();
        }
    }

    /**
     * Each call pushes the UPDATE message back by 100 ms, so onPositionSettled fires once the
     * position has stopped changing.
     */
    private void dispatchScrollUpdate() {
        scheduleUpdate();

        if (scrollStarted) {
            for (ScrollListener listener : scrollListeners) {
                listener.onPositionChanged(positionUs);
            }
            // A pause already queued by a finger lift is pushed back while a fling keeps moving,
            // so onScrollPaused follows the last movement.
            if (handler.hasMessages(SCROLL_HANDLER_MSG_PAUSE)) {
                scheduleSettle();
            }
        } else {
            scrollStarted = true;
            for (ScrollListener listener : scrollListeners) {
                listener.onScrollStarted();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumed, so neither scrolling nor pinching happens while disabled.
        if (disableTouchScrolling) {
            return true;
        }
        scaled = false;
        // While a pinch is in progress the event is kept from the scroll view, so zooming does not
        // also pan.
        if (scaleDetector.onTouchEvent(ev) && scaleDetector.isInProgress()) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int actionMask = ev.getActionMasked();
        // While disabled with a handler set, only a touch down that the handler accepts reaches
        // the view and every other event is dropped; without a handler the normal path runs and
        // onTouchEvent swallows the event.
        if (disableTouchScrolling && touchScrollingHandler != null) {
            switch (actionMask) {
                case MotionEvent.ACTION_DOWN:
                    if (touchScrollingHandler.onTouchDown()) {
                        disableTouchScrolling = false;
                        scrollStarted = false;
                        scaled = false;
                        return super.dispatchTouchEvent(ev);
                    } else {
                        return false;
                    }
                default:
                    break;
            }
            return false;
        }

        // A lift queues the pause; a touch down queues the end message, which fires 100 ms later
        // unless another touch down replaces it.
        if (actionMask == MotionEvent.ACTION_UP) {
            scheduleSettle();
        } else if (actionMask == MotionEvent.ACTION_DOWN) {
            // Reschedule the finished notification, replacing any pending one.
            handler.removeMessages(SCROLL_HANDLER_MSG_FINISHED);
            handler.sendMessageDelayed(handler.obtainMessage(SCROLL_HANDLER_MSG_FINISHED, 0, 0), SCROLL_HANDLER_DELAY_DEFAULT);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void scheduleUpdate() {
        handler.removeMessages(SCROLL_HANDLER_MSG_UPDATE);
        handler.sendMessageDelayed(handler.obtainMessage(SCROLL_HANDLER_MSG_UPDATE, scaled ? 1 : 0, 0), SCROLL_HANDLER_DELAY_DEFAULT);
    }

    private void scheduleSettle() {
        handler.removeMessages(SCROLL_HANDLER_MSG_PAUSE);
        handler.sendMessageDelayed(handler.obtainMessage(SCROLL_HANDLER_MSG_PAUSE, 0, 0), SCROLL_HANDLER_DELAY_DEFAULT);
    }

    /**
     * Depth-first search of descendants; a TimelineContentTrackView is collected but not searched
     * inside.
     */
    private List<TimelineContentTrackView> findTrackViews(ViewGroup group) {
        List<TimelineContentTrackView> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TimelineContentTrackView) {
                TimelineContentTrackView c = (TimelineContentTrackView) child;
                children.add(c);
            } else if (child instanceof ViewGroup) {
                children.addAll(findTrackViews((ViewGroup) child));
            }
        }
        return children;
    }

    public int getMaxTrackWidth() {
        long res = 0;
        List<TimelineContentTrackView> allTrackView = findTrackViews(this);
        for (TimelineContentTrackView trackView : allTrackView) {
            // An empty track gives index -1, for which getChildAt returns null, so that track
            // counts as 0; any non-empty track's last child must be a TimelineScalableView.
            int index = trackView.getChildCount() - 1;
            TimelineScalableView lastChild = (TimelineScalableView) trackView.getChildAt(index);
            long i = lastChild == null ? 0 : lastChild.getScaledRight();
            res = Math.max(res, i);
        }
        // Narrowed to int after the largest right edge has been found.
        return (int) res;
    }

    /**
     * Largest laid-out width of any track, 0 when there are no tracks or none has been laid out
     * yet.
     */
    private int getScrollerStart() {
        int res = 0;
        List<TimelineContentTrackView> allTrackView = findTrackViews(this);
        for (TimelineContentTrackView trackView : allTrackView) {
            res = Math.max(res, trackView.getWidth());
        }
        return res;
    }

    public final void updateTrackWidths() {
        int maxTrackWidth = getMaxTrackWidth();

        // Half the screen width of extra room after the last clip: a 1080-pixel screen and a
        // 3000-pixel rightmost edge give 540 + 3000 = 3540 for every direct child.
        int dummySpaceBlank = DeviceUtils.getScreenWidth() / 2;

        int expectedWidth = dummySpaceBlank + maxTrackWidth;
        int children = getChildCount();
        for (int n = 0; n < children; n++) {
            View view = getChildAt(n);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = expectedWidth;
            view.setLayoutParams(layoutParams);
        }
    }

    public long getPositionUs() {
        return positionUs;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Edit mode is skipped because handler is null there. Pixel x is converted to microseconds
        // at the current scale and back through positionToScrollX, which clamps at 0 and stores
        // positionUs before the scroll happens.
        if (!isInEditMode() && x != getScrollX()) {
            x = positionToScrollX(Math.round(x * scaler.scale));
            super.scrollTo(x, y);
            dispatchScrollUpdate();
        }
    }

    public final void seekTo(long target) {
        if (target == positionUs) {
            return;
        }
        int targetInTrackCoordinates = positionToScrollX(target);
        // Targets within half the view width animate and farther ones jump: with width 1000, a
        // 400-pixel move scrolls smoothly and a 600-pixel one jumps.
        if (Math.abs(targetInTrackCoordinates - getScrollX()) <= getWidth() / 2) {
            smoothScrollTo(targetInTrackCoordinates, getScrollY());
        } else {
            scrollTo(targetInTrackCoordinates, getScrollY());
        }
    }

    /**
     * Besides converting, this stores the clamped position as positionUs, marks scaled when no
     * scroll is under way and restarts the settle timer, so callers only have to perform the
     * scroll.
     */
    private int positionToScrollX(long position) {
        if (position < 0) {
            position = 0;
        }
        // Set position and record whether we scaled that position.
        positionUs = position;
        // Microseconds divided by microseconds per pixel, e.g. 2,000,000 at scale 20000 gives
        // offset 100.
        int res = (int) Math.round(position * (1 / scaler.scale));
        if (!scrollStarted) {
            scaled = true;
        }
        scheduleUpdate();
        return res;
    }
}
