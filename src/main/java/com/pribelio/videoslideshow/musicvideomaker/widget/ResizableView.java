package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;

/**
 * The box of the selected title on the preview: the content view (the text) inside a frame, four
 * edge handles that resize it, a corner handle (bottom right) that scales and turns it, and three
 * buttons: delete (top left), style (top right) and text (bottom left). A drag inside moves it.
 *
 * Every step of a gesture is offered to the ResizeListener as the content's new bounds, which it
 * may change (fit the text, keep it on the preview) before the box takes them. When the finger
 * lifts the listener hears onResized with the last state, then onDismiss.
 *
 * Bounds are in the parent's coordinates, which must be those of the preview the box lies over;
 * the parent gives it MarginLayoutParams (a FrameLayout).
 */
public class ResizableView extends ViewGroup {

    /**
     * The part of the box a gesture holds.
     */
    public static final class ResizeHandle {
        public static final int LEFT = 1;
        public static final int TOP = 2;
        public static final int RIGHT = 3;
        public static final int BOTTOM = 4;
        public static final int CENTER = 5;
        public static final int CORNER = 6;

        private ResizeHandle() {
        }
    }

    /**
     * MOVE for a drag inside the box, SCALE for a drag of a handle.
     */
    public static final class ResizeMode {
        public static final int MOVE = 1;
        public static final int SCALE = 2;

        private ResizeMode() {
        }
    }

    /**
     * origin: the content's bounds when the gesture began; limit: the bounds last taken.
     */
    public static final class ResizeRequest {
        public Rect origin;
        public Rect limit;

        public ResizeRequest(Rect origin, Rect limit) {
            this.origin = origin;
            this.limit = limit;
        }
    }

    /**
     * The content's bounds in the parent, the point it turns about and its rotation in degrees.
     */
    public static final class ResizeState {
        public Rect bounds;
        public PointF pivot;
        public float rotation;

        public ResizeState(Rect bounds, PointF pivot, float rotation) {
            this.bounds = bounds;
            this.pivot = pivot;
            this.rotation = rotation;
        }
    }

    public interface ResizeListener {
        /**
         * The end of a gesture on the box.
         */
        void onDismiss();

        /**
         * A step of a gesture: state is where the gesture would put the content; the box takes
         * the returned state.
         */
        ResizeState onResizing(View view, int action, ResizeRequest request, ResizeState state);

        /**
         * The gesture ended with the content at state.
         */
        void onResized(int mode, int handle, ResizeState state);

        boolean onTextEdit();

        boolean onStyleEdit();

        boolean onDelete();
    }

    private final int padding;
    private final int buttonSize;
    private final Rect frame = new Rect();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final View deleteButton;
    private final View styleButton;
    private final View textButton;
    private final View cornerHandle;
    private View contentView;
    private ResizeListener listener;

    // The gesture under way: null request when none.
    private ResizeRequest request;
    private ResizeState lastState;
    private int touchMode;
    private int touchHandle;
    private float startRotation;
    private final PointF downPoint = new PointF();
    // Screen minus parent coordinates, fixed for the gesture.
    private final PointF rawOffset = new PointF();

    public ResizableView(Context context) {
        this(context, null);
    }

    public ResizableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics()));
        buttonSize = padding * 2;

        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(Math.max(1, padding / 7f));
        framePaint.setColor(Color.WHITE);

        deleteButton = addButton(R.string.title_box_delete, 0xFFE53935);
        styleButton = addButton(R.string.title_box_style, 0xFF1E88E5);
        textButton = addButton(R.string.title_box_text, 0xFF43A047);
        cornerHandle = addButton(0, 0xFFFB8C00);
        cornerHandle.setClickable(false);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete();
                }
            }
        });
        styleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStyleEdit();
                }
            }
        });
        textButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTextEdit();
                }
            }
        });
    }

    private View addButton(int textRes, int color) {
        TextView button = new TextView(getContext());
        if (textRes != 0) {
            button.setText(textRes);
        }
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding * 0.6f);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        button.setBackground(shape);
        button.setClickable(true);
        addView(button);
        return button;
    }

    /**
     * The view the box holds, laid out inside the frame.
     */
    public void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        if (view != null) {
            addView(view, 0);
        }
    }

    public void setOnActionListener(ResizeListener listener) {
        this.listener = listener;
    }

    /**
     * Space between the box's edge and its content, on the left and on the right.
     */
    public int getContentPaddingWidth() {
        return padding;
    }

    /**
     * Space between the box's edge and its content, at the top and at the bottom.
     */
    public int getContentPaddingHeight() {
        return padding;
    }

    /**
     * Places the box (content and padding) at rect in the parent, turned by rotation degrees
     * about its centre.
     */
    public void setBounds(Rect rect, float rotation) {
        frame.set(rect);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (!(params instanceof MarginLayoutParams)) {
            params = new FrameLayout.LayoutParams(rect.width(), rect.height());
        }
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT | Gravity.TOP;
        }
        MarginLayoutParams margins = (MarginLayoutParams) params;
        margins.width = rect.width();
        margins.height = rect.height();
        margins.leftMargin = rect.left;
        margins.topMargin = rect.top;
        setLayoutParams(margins);
        // Placed at once too, so the box stands where asked before the next layout pass.
        measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
        layout(rect.left, rect.top, rect.right, rect.bottom);
        setPivotX(rect.width() / 2f);
        setPivotY(rect.height() / 2f);
        setRotation(rotation);
    }

    /**
     * The content's bounds, its centre and the rotation, as a gesture would report them.
     */
    public ResizeState getState() {
        Rect content = getContentBounds();
        return new ResizeState(content, new PointF(content.exactCenterX(), content.exactCenterY()), getRotation());
    }

    private Rect getContentBounds() {
        Rect content = new Rect(frame);
        content.inset(padding, padding);
        return content;
    }

    /**
     * A view's place in its parent; for a ResizableView, the bounds last set.
     */
    public static Rect getBounds(View view) {
        if (view instanceof ResizableView) {
            return new Rect(((ResizableView) view).frame);
        }
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    public static ResizeState copyState(ResizeState state) {
        return new ResizeState(state.bounds != null ? new Rect(state.bounds) : null,
                state.pivot != null ? new PointF(state.pivot.x, state.pivot.y) : null, state.rotation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int button = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == contentView) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - 2 * padding), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, height - 2 * padding), MeasureSpec.EXACTLY));
            } else {
                child.measure(button, button);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (contentView != null) {
            contentView.layout(padding, padding, Math.max(padding, width - padding), Math.max(padding, height - padding));
        }
        // Each button is centred on a corner of the content.
        deleteButton.layout(0, 0, buttonSize, buttonSize);
        styleButton.layout(width - buttonSize, 0, width, buttonSize);
        textButton.layout(0, height - buttonSize, buttonSize, height);
        cornerHandle.layout(width - buttonSize, height - buttonSize, width, height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(padding, padding, width - padding, height - padding, framePaint);
        // The edge handles: a small square on the middle of each side.
        float half = padding / 3f;
        float[][] centres = {{padding, height / 2f}, {width - padding, height / 2f},
                {width / 2f, padding}, {width / 2f, height - padding}};
        for (float[] c : centres) {
            canvas.drawRect(c[0] - half, c[1] - half, c[0] + half, c[1] + half, framePaint);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The buttons take their own taps, but for the side handles they cover; any other touch on
        // the box is a gesture of the box.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return isOnSideHandle(event)
                    || !isOn(deleteButton, event) && !isOn(styleButton, event) && !isOn(textButton, event);
        }
        return false;
    }

    /**
     * On the middle of the left or right side: the buttons of a low box (one line of text) reach
     * over their edge handles, which keep this part of them.
     */
    private boolean isOnSideHandle(MotionEvent event) {
        return Math.abs(event.getY() - getHeight() / 2f) < padding / 2f
                && (event.getX() < padding || event.getX() > getWidth() - padding);
    }

    private static boolean isOn(View child, MotionEvent event) {
        return event.getX() >= child.getLeft() && event.getX() < child.getRight()
                && event.getY() >= child.getTop() && event.getY() < child.getBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchHandle = findHandle(event);
                touchMode = touchHandle == ResizeHandle.CENTER ? ResizeMode.MOVE : ResizeMode.SCALE;
                PointF point = toParent(event.getX(), event.getY());
                downPoint.set(point.x, point.y);
                rawOffset.set(event.getRawX() - point.x, event.getRawY() - point.y);
                startRotation = getRotation();
                Rect content = getContentBounds();
                request = new ResizeRequest(new Rect(content), new Rect(content));
                lastState = null;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (request != null) {
                    PointF point = new PointF(event.getRawX() - rawOffset.x, event.getRawY() - rawOffset.y);
                    ResizeState state = propose(point);
                    if (listener != null) {
                        state = listener.onResizing(contentView, touchHandle, request, state);
                    }
                    if (state != null && state.bounds != null) {
                        Rect box = new Rect(state.bounds);
                        box.inset(-padding, -padding);
                        setBounds(box, state.rotation);
                        request.limit = new Rect(state.bounds);
                        lastState = state;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (request != null) {
                    request = null;
                    if (listener != null) {
                        if (lastState != null) {
                            listener.onResized(touchMode, touchHandle, lastState);
                        }
                        listener.onDismiss();
                    }
                }
                return true;
            default:
                return request != null;
        }
    }

    /**
     * The handle under a touch given in the box's own coordinates: an edge handle is held in the
     * padding outside the content, by the middle of its side; the content itself moves the box.
     */
    private int findHandle(MotionEvent event) {
        if (isOn(cornerHandle, event) && !isOnSideHandle(event)) {
            return ResizeHandle.CORNER;
        }
        float x = event.getX();
        float y = event.getY();
        float width = getWidth();
        float height = getHeight();
        if (Math.abs(y - height / 2) < padding) {
            if (x < padding) {
                return ResizeHandle.LEFT;
            }
            if (x > width - padding) {
                return ResizeHandle.RIGHT;
            }
        }
        if (Math.abs(x - width / 2) < padding) {
            if (y < padding) {
                return ResizeHandle.TOP;
            }
            if (y > height - padding) {
                return ResizeHandle.BOTTOM;
            }
        }
        return ResizeHandle.CENTER;
    }

    /**
     * A point of the box (its own coordinates) in the parent: turned about the box's centre.
     */
    private PointF toParent(float x, float y) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(frame.left, frame.top);
        matrix.postRotate(getRotation(), frame.exactCenterX(), frame.exactCenterY());
        return Geometry.transformPoint(matrix, new PointF(x, y));
    }

    /**
     * Where the gesture puts the content, the finger being at point (parent coordinates).
     */
    private ResizeState propose(PointF point) {
        Rect origin = request.origin;
        PointF centre = new PointF(origin.exactCenterX(), origin.exactCenterY());
        float dx = point.x - downPoint.x;
        float dy = point.y - downPoint.y;
        Rect bounds = new Rect(origin);
        float rotation = startRotation;
        if (touchHandle == ResizeHandle.CENTER) {
            bounds.offset(Math.round(dx), Math.round(dy));
        } else if (touchHandle == ResizeHandle.CORNER) {
            // Scaled by how far the finger is from the centre, turned by the angle it swept.
            float from = Geometry.distance(centre, downPoint);
            float scale = from > 0 ? Geometry.distance(centre, point) / from : 1f;
            RectF scaled = new RectF(origin);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale, centre.x, centre.y);
            matrix.mapRect(scaled);
            bounds = Geometry.toRect(scaled);
            rotation += (float) Math.toDegrees(Math.atan2(point.y - centre.y, point.x - centre.x)
                    - Math.atan2(downPoint.y - centre.y, downPoint.x - centre.x));
        } else {
            // An edge moves along the box's own axes.
            Matrix unrotate = new Matrix();
            unrotate.postRotate(-startRotation);
            PointF local = Geometry.transformPoint(unrotate, new PointF(dx, dy));
            switch (touchHandle) {
                case ResizeHandle.LEFT:
                    bounds.left = Math.min(bounds.right, bounds.left + Math.round(local.x));
                    break;
                case ResizeHandle.RIGHT:
                    bounds.right = Math.max(bounds.left, bounds.right + Math.round(local.x));
                    break;
                case ResizeHandle.TOP:
                    bounds.top = Math.min(bounds.bottom, bounds.top + Math.round(local.y));
                    break;
                default:
                    bounds.bottom = Math.max(bounds.top, bounds.bottom + Math.round(local.y));
                    break;
            }
        }
        return new ResizeState(bounds, new PointF(bounds.exactCenterX(), bounds.exactCenterY()), rotation);
    }

    /**
     * Rect and point helpers of the box and its listener.
     */
    public static final class Geometry {
        private Geometry() {
        }

        /**
         * rect scaled about its centre, keeping its proportions, to the largest size that fits in
         * target's size. Both rects are taken in the box's own frame, which the rotation turns
         * alike, so the fit does not depend on it.
         */
        public static RectF scaleRectToFit(RectF target, RectF rect, float rotation) {
            RectF result = new RectF(rect);
            if (rect.width() <= 0 || rect.height() <= 0 || target.width() <= 0 || target.height() <= 0) {
                return result;
            }
            float scale = Math.min(target.width() / rect.width(), target.height() / rect.height());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale, rect.centerX(), rect.centerY());
            matrix.mapRect(result);
            return result;
        }

        public static Rect toRect(RectF rect) {
            return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
        }

        /**
         * The shortest move that brings rect to meet target: (0, 0) along an axis where they
         * already overlap.
         */
        public static PointF offsetToClear(RectF rect, RectF target) {
            PointF offset = new PointF();
            if (rect.right < target.left) {
                offset.x = target.left - rect.right;
            } else if (rect.left > target.right) {
                offset.x = target.right - rect.left;
            }
            if (rect.bottom < target.top) {
                offset.y = target.top - rect.bottom;
            } else if (rect.top > target.bottom) {
                offset.y = target.bottom - rect.top;
            }
            return offset;
        }

        public static PointF transformPoint(Matrix matrix, PointF point) {
            float[] pt = {point.x, point.y};
            matrix.mapPoints(pt);
            return new PointF(pt[0], pt[1]);
        }

        public static float distance(PointF a, PointF b) {
            return (float) Math.hypot(a.x - b.x, a.y - b.y);
        }

        /**
         * The point at the same place of to (in the box's frame, turned by angle about the
         * centre) as pivot is of from; null when any is missing.
         */
        public static PointF mapPivot(PointF pivot, RectF from, RectF to, float angle) {
            if (pivot == null || from == null || to == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(-angle, from.centerX(), from.centerY());
            PointF local = transformPoint(matrix, pivot);
            float fx = from.width() > 0 ? (local.x - from.left) / from.width() : 0.5f;
            float fy = from.height() > 0 ? (local.y - from.top) / from.height() : 0.5f;
            PointF mapped = new PointF(to.left + fx * to.width(), to.top + fy * to.height());
            matrix.reset();
            matrix.postRotate(angle, to.centerX(), to.centerY());
            return transformPoint(matrix, mapped);
        }
    }
}
