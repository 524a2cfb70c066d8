/*
 * Lets the user edit a title (text) clip on top of the movie preview while the edits go to a copy
 * of the clip. ClipPreviewTask selects a clip, stores a copy in workingClip and builds a
 * TextOverlayController. ClipPreviewCallbackTask copies the working clip back into the original
 * through copyTextFields, clears the selection and removes the controller. The controller takes
 * style, text, move and resize events from the dialogs and the ResizableView, writes them into the
 * working clip, lays out the on-screen box and queues a background render of the title bitmap. The
 * editor's anchorView, originalClip, workingClip and controller fields are shared state, and each
 * new controller is built right after a detachController call.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.cesar.model.TextRenderer;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;
import com.torletro.cesar.text.TextMetrics;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.TitleEditorPanel;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipCopier;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.widget.BaseDialog;
import com.pribelio.videoslideshow.musicvideomaker.widget.ResizableView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TextEditDialogFragment;
import com.pribelio.videoslideshow.musicvideomaker.widget.TitleTextInputDialog;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrackClipView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 标题编辑器主类 - 处理素材轨道的文字叠加显示功能
 */
@SuppressWarnings("deprecation")
public final class TitleClipEditor {
    /**
     * Each dialog is registered with the fragment manager under one of these tags, so an existing
     * instance can be found and closed before a new one is shown.
     */
    static final String TEXT_EDIT_TAG = TextEditDialogFragment.class.getName();
    static final String INPUT_TAG = TitleTextInputDialog.class.getName();

    /**
     * Controller for the clip being edited, or null when no title is being edited. Each controller
     * owns a single-thread executor, and detachController shuts it down when the controller is
     * dropped.
     */
    TextOverlayController controller;
    // 选择操作数据
    TextClip originalClip = null;
    /**
     * Copy of originalClip made by ClipPreviewTask. Every edit lands here and reaches originalClip
     * only through commitEdit.
     */
    TextClip workingClip = null;
    // 选择操作视图
    View anchorView = null;

    // 容器
    TitleEditorPanel panel;
    // 上下文
    EditorActivity activity;
    final ResizableView resizeView;
    private final TextView contentView;
    final View movieContainer;
    final ImageView previewImage;


    public TitleClipEditor(TitleEditorPanel p) {
        this.panel = p;
        // The panel must already be attached to an EditorActivity, because the cast and every
        // findViewById below depend on it.
        this.activity = (EditorActivity) p.getActivity();

        this.resizeView = (ResizableView) activity.findViewById(R.id.resizeable_title_view);
        // 初始化 resize 视图
        contentView = (TextView) LayoutInflater.from(activity).inflate(R.layout.material_content_view, resizeView, false);
        // The TextView is inflated against resizeView for its layout params but not attached, then
        // handed to setContentView. It is the view that computeBounds measures and that onResizing
        // receives.
        resizeView.setContentView(contentView);

        movieContainer = activity.findViewById(R.id.editorMovieViewContainer);
        previewImage = (ImageView) activity.findViewById(R.id.title_preview);

        // Any dialog already registered under either tag is closed here, so the first dialog this
        // editor shows never sits beside an older one.
        dismissAllDialogs();
    }

    /** 关闭所有相关对话框 */
    private void dismissAllDialogs() {
        dismissDialog(TEXT_EDIT_TAG);
        dismissDialog(INPUT_TAG);
    }

    /** 通过 标识取消已有对话框 */
    @SuppressWarnings("deprecation")
    final void dismissDialog(String tag) {
        if(activity != null) {
            FragmentManager mgr = activity.getFragmentManager();
            if(mgr != null) {
                // The cast assumes that any fragment under these tags is a BaseDialog.
                // dismissAllowingStateLoss lets the dismissal go through even after the activity
                // has saved its state.
                BaseDialog dlg = (BaseDialog) mgr.findFragmentByTag(tag);
                if(dlg != null) {
                    dlg.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * 解除文字叠加控制器绑定
     */
    final void detachController() {
        if(controller != null) {
            // Teardown order matters. Clearing the listener stops resize events from reaching the
            // old controller. Nulling pendingRender makes a queued render job see that it is stale
            // and return at its identity check. Shutting down the executor makes syncPreview skip
            // any further queuing.
            resizeView.setOnActionListener(null);
            dismissAllDialogs();
            controller.pendingRender = null;
            ((ExecutorService) controller.executor).shutdown();
            controller = null;
        }
    }

    /**
     * commit modifications in working clip to original clip
     */
    final void commitEdit() {
        // When either clip is null, copyTextFields returns at once, so calling this with no
        // selection changes nothing.
        copyTextFields(originalClip, workingClip);
    }

    /** 提交编辑并刷新对应的标题视图 */
    private void commitAndRebind() {
        // The anchor is read before the commit. After the original clip is updated, the same track
        // view is passed to TitleEditorPanel.bindTitle.
        View v = anchorView;
        commitEdit();
        if(v != null) {
            TitleEditorPanel.bindTitle(v);
        }
    }

    /** 显示文字样式编辑对话框 */
    private void showTextEditDialog(final View itemView, final TextClip itemData) {
        // With null data nothing is shown. Otherwise the work goes to App.runTask. A controller is
        // built for this view and clip only if none exists yet, so a style edit started from the
        // overlay reuses the current controller.
        if(itemData != null) {
            App.runTask(new Runnable() {
                @Override
                public final void run() {
                    panel.active = true;
                    if(controller == null) {
                        detachController();

                        controller = new TextOverlayController(itemView, itemData);
                        resizeView.setVisibility(View.VISIBLE);
                        previewImage.setVisibility(View.VISIBLE);
                    }

                    dismissDialog(TEXT_EDIT_TAG);

                    // The dialog edits itemData directly and sends every style change to the
                    // controller's setters, which relayout or re-render the preview.
                    TextEditDialogFragment dlg = new TextEditDialogFragment();
                    dlg.style = itemData;
                    dlg.listener = controller;
                    dlg.dismissCallback = new TextEditDialogFragment.TextEditCallback() {
                        @Override
                        public final boolean onTouched(MotionEvent event) {
                            // Returns false (keep the dialog) only for a touch inside both the
                            // movie container and the title box on screen. Example: container at
                            // (0,200) sized 1080x608 and box at (400,400) sized 200x100. A tap at
                            // (450,450) is inside both and gives false. A tap at (100,300) is
                            // inside the container only and gives true.
                            float rawX = event.getRawX();
                            float rawY = event.getRawY();

                            int[] location = new int[2];
                            movieContainer.getLocationOnScreen(location);
                            if(rawX>=location[0] && rawX<location[0]+movieContainer.getWidth()
                                    && rawY>=location[1] && rawY<location[1]+movieContainer.getHeight()) {

                                resizeView.getLocationOnScreen(location);
                                // 点在标题框内时不关闭对话框
                                if(rawX >= location[0] && rawX < location[0] + resizeView.getWidth()
                                        && rawY >= location[1] && rawY < location[1] + resizeView.getHeight()) {
                                    return false;
                                }
                            }

                            return true;
                        }

                        @Override
                        public final void onDismissed() {
                            // Closing the dialog copies the edits into the original clip and
                            // refreshes its track view.
                            commitAndRebind();
                        }
                    };
                    dlg.show(activity.getFragmentManager(), TEXT_EDIT_TAG);
                }
            });
        }
    }

    /** 开始编辑标题的任务 */
    public final class ClipPreviewTask implements Runnable {
        final TitleClipEditor owner;
        final View anchor;
        final TextClip clip;
        final boolean force;

        public ClipPreviewTask(View anchor, TextClip clip) {
            this.owner = TitleClipEditor.this;
            this.anchor = anchor;
            this.clip = clip;
            // force is set to true here, so every run replaces the current selection.
            this.force = true;
        }

        @Override
        public final void run() {
            if(owner.workingClip==null || force) {
                // A previous selection is committed before the fields are overwritten, so its
                // edits reach its original clip and are not lost.
                if (force && owner.anchorView != null && owner.workingClip != null) {
                    // commit working clip info
                    owner.commitEdit();
                    owner.anchorView = null;
                    owner.originalClip=null;
                    owner.workingClip=null;
                }

                owner.anchorView = anchor;
                owner.originalClip = clip;
                // The cast relies on ClipCopier.copyClip returning a TextClip when given one.
                owner.workingClip = (TextClip) ClipCopier.copyClip(clip);
            }

            if(owner.workingClip!=null) {
                // The old controller is released before a new one is bound to the working copy, so
                // only one listener is attached to resizeView.
                owner.detachController();

                owner.controller = owner.new TextOverlayController(owner.anchorView, owner.workingClip);
                owner.resizeView.setVisibility(View.VISIBLE);
                owner.previewImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ends editing. It commits the working copy, clears the selection, drops the controller and
     * hides the overlay views. The optional callback runs last, so it sees the editor with nothing
     * selected.
     */
    public final class ClipPreviewCallbackTask implements Runnable {
        final TitleClipEditor owner;
        final Runnable callback;

        public ClipPreviewCallbackTask(Runnable callback) {
            this.owner = TitleClipEditor.this;
            this.callback = callback;
        }

        @Override
        public final void run() {
            View focusedItem = owner.anchorView;
            owner.commitEdit();
            owner.anchorView = null;
            owner.workingClip=null;
            owner.originalClip=null;

            owner.detachController();
            owner.resizeView.setVisibility(View.INVISIBLE);
            owner.previewImage.setVisibility(View.INVISIBLE);
            if(callback != null) {
                callback.run();
            }
        }
    }

    /** 文本控制 */
    public final class TextOverlayController
        implements TextOverlayListener, ResizableView.ResizeListener {
        /**
         * Binds one clip to the resizable box and to the preview image. Each controller reads and
         * writes only the clip passed in here.
         */
        final View view;
        final TextClip clip;

        /**
         * Visible area of the movie container in its own coordinates. The clip's normalized x, y,
         * width, height and font size are fractions of its width and height.
         */
        final Rect bounds;
        final Rect safeBounds;

        /**
         * Font-size fit results reused by TextMetrics.fitFontSize. Every setter that changes text,
         * typeface, style or alignment clears it.
         */
        final TextMetrics.FitCache cache = new TextMetrics.FitCache();
        /**
         * Search box from the previous onResizing call, used to limit the direction of the next
         * font-size search. onDismiss resets it to null.
         */
        private Rect lastRect = null;
        /**
         * A single thread, so bitmap renders run one at a time in the order they were queued.
         */
        private Executor executor = Executors.newSingleThreadExecutor();
        /**
         * The most recently queued render. Older jobs compare themselves with it and skip their
         * work.
         */
        Runnable pendingRender = null;
        /**
         * render* is the pixel position of the clip anchor when the shown bitmap was rendered, and
         * target* is its current position. Their difference is applied as a translation, so the
         * old bitmap follows a move until the new one arrives.
         */
        float renderX = 0, renderY = 0, targetX = 0, targetY = 0;

        public TextOverlayController(View view, TextClip clip) {
            this.view = view;
            this.clip = clip;

            // 预览区域
            this.bounds = new Rect();
            movieContainer.getLocalVisibleRect(bounds);

            // 安全框架 (左右各 5.0%, 上下各约 8.9%).
            this.safeBounds = new Rect(bounds);
            // Example: for 1280x720 bounds the inset is round(64.0)=64 on the sides and
            // round(720*0.08888889)=64 at top and bottom, giving a 1152x592 safe area.
            int safeXRange = Math.round(bounds.width() * 0.05f);
            int safeYRange = Math.round(bounds.height() * 0.08888889f);
            safeBounds.inset(safeXRange, safeYRange);

            resizeView.setOnActionListener(this);
            // 初始化文本视图
            contentView.setTypeface(clip.typeface, clip.fontStyle & Typeface.BOLD_ITALIC);
            setDisplayText(clip.text);
            // The font size is stored as a fraction of the preview width. Example: 0.0625 on a
            // 1280-wide preview gives 80 px.
            setTextSizePx(scaleWidth(clip.normFontSize));
            contentView.setTextColor(clip.fontColor);
            // The TextView stays fully transparent. It serves for measuring and as the box
            // content, and the visible title is the rendered bitmap set on previewImage.
            contentView.setAlpha(0);
            // Alignment code 1 is right, 2 is center and any other value is left. setAlignment
            // uses the same mapping.
            contentView.setGravity( clip.textAlignment==1?Gravity.RIGHT
                                  : clip.textAlignment==2?Gravity.CENTER
                                  : Gravity.LEFT);
            TextClip.Coordinates crd = clip.coordinates;
            // Render and target positions start equal, so the preview has no translation until the
            // clip moves.
            this.renderX = this.targetX = crd.x * bounds.width();
            this.renderY = this.targetY = crd.y * bounds.height();

            // Sizes and places the box, then queues the first render.
            refreshLayout();
        }

        /** 获取对应的有效像素值 */
        private int scaleWidth(float f) {
            // The result is at least 1. Example: 0.03125 on width 1280 gives 40, and any fraction
            // on width 0 gives 1.
            return Math.max(Math.round(bounds.width() * f), 1);
        }
        /** 设定文本显示大小 */
        private void setTextSizePx(int textPx) {
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        }
        /** 设置要显示的内容 */
        private void setDisplayText(CharSequence text) {
            contentView.setText(text);
            // Empty text (a template without a text param gives none) shows the hint. textOf()
            // then measures the hint, so an empty title still gets a box.
            if(text==null || text.length()==0) {
                contentView.setHint(R.string.panel_ti_text_effect_default_content);
            } else {
                contentView.setHint("");
            }
        }


        @Override
        public final void setAlignment(int align) {
            if(clip != null) {
                // Cached fits are cleared before the alignment change, and the box is laid out
                // again afterwards.
                cache.entries.clear();
                clip.setTextAlignment(align);
                contentView.setGravity( align==1?Gravity.RIGHT
                                : align==2? Gravity.CENTER
                                          : Gravity.LEFT);
                refreshLayout();
            }
        }

        @Override
        public final void setStyle(int style) {
            if(clip != null) {
                cache.entries.clear();
                // The masked style picks a default typeface when the clip has none. The full style
                // value goes to the view and to the clip.
                int textStyle = style & Typeface.BOLD_ITALIC;
                Typeface typeface = clip.typeface != null ? clip.typeface : Typeface.defaultFromStyle(textStyle);
                contentView.setTypeface(typeface, style);
                clip.setFontStyle(style);
                refreshLayout();
            }
        }

        @Override
        public final void setFaceColor(int color, float opacity) {
            // A color change does not change the text size, so only a re-render is queued and no
            // relayout. The alpha is reset to keep the TextView invisible.
            contentView.setTextColor(color);
            contentView.setAlpha(0);
            clip.setFontColor(color);
            clip.faceOpacity = opacity;
            syncPreview(clip);
        }

        @Override
        public final void setBorderColor(int color, float opacity) {
            // Border and shadow settings only affect the rendered bitmap, so these setters skip
            // relayout.
            clip.setBorderColor(color);
            clip.borderOpacity = opacity;
            syncPreview(clip);
        }

        @Override
        public final void setShadowColor(int color, float opacity) {
            clip.setShadowColor(color);
            clip.shadowOpacity = opacity;
            syncPreview(clip);
        }

        @Override
        public final void setBorderEnabled(boolean enabled) {
            clip.borderEnabled = enabled;
            syncPreview(clip);
        }

        @Override
        public final void setFaceEnabled(boolean enabled) {
            clip.faceEnabled = enabled;
            syncPreview(clip);
        }

        @Override
        public final void setShadowEnabled(boolean enabled) {
            clip.shadowEnabled = enabled;
            syncPreview(clip);
        }

        /**
         * Called with the result of the text input dialog. It clears the fit cache, updates the
         * clip and the measured view, then lays out the box again.
         */
        final void setText(String text) {
            String.format(Locale.US, "%04d", Math.min(text.split("\n").length, 9999));
            cache.entries.clear();
            clip.setText(text);
            setDisplayText(text);
            refreshLayout();
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public final void setFont(Typeface typeface, String displayName, String fontName) {
            // The current bold and italic bits are kept. displayName is stored as the clip's font
            // name and the third argument as its font path.
            int textStyle = clip.fontStyle & Typeface.BOLD_ITALIC;

            contentView.setTypeface(typeface, textStyle);
            cache.entries.clear();
            clip.setTypeface(typeface);
            clip.setFontName(displayName);
            clip.setFontPath(fontName);
            refreshLayout();
        }

        @Override
        public final void centerHorizontal() {
            // Moves the box so its center x lands on half the parent width, keeping its rotation.
            // Example: parent width 1080 and box center 300 give an offset of 540-300=240. When
            // the parent is not a View, the offset stays 0 and nothing changes.
            final ResizableView resizingView = resizeView;

            Rect rect = ResizableView.getBounds(resizingView);
            Rect newRect = new Rect(rect);

            int offsetX = 0;
            ViewParent parent = resizingView.getParent();
            if(parent instanceof View) {
                Rect parentRect = ResizableView.getBounds((View) parent);
                offsetX = (parentRect.width() >> 1) - rect.centerX();
            }

            if(offsetX != 0) {
                newRect.offset(offsetX, 0);
                final float rotation = resizingView.getRotation();
                resizingView.setBounds(newRect, rotation);
                // The clip takes the new place as from a move of the box.
                onResized(ResizableView.ResizeMode.MOVE, ResizableView.ResizeHandle.CENTER, resizingView.getState());
            }
        }

        @Override
        public final void centerVertical() {
            // Same as centerHorizontal along the y axis, using half the parent height.
            final ResizableView resizingView = resizeView;

            Rect rect = ResizableView.getBounds(resizingView);
            Rect newRect = new Rect(rect);

            int offsetY = 0;
            ViewParent parent = resizingView.getParent();
            if(parent instanceof View) {
                Rect parentRect = ResizableView.getBounds((View) parent);
                offsetY = (parentRect.height() >> 1) - rect.centerY();
            }

            if(offsetY != 0) {
                newRect.offset(0, offsetY);
                final float rotation = resizingView.getRotation();
                resizingView.setBounds(newRect, rotation);
                // The clip takes the new place as from a move of the box.
                onResized(ResizableView.ResizeMode.MOVE, ResizableView.ResizeHandle.CENTER, resizingView.getState());
            }
        }


        /** 解析逻辑文本 */
        private static String textOf(TextView tv) {
            // Falls back to the hint, then to an empty string, so the result is never null.
            CharSequence text = tv.getText();

            if(text==null || text.length()==0) {
                text = tv.getHint();
                if(text==null || text.length()==0) {
                    text = "";
                }
            }

            return text.toString();
        }

        /**
         * Measure text width and height in pixel (include stroke)
         */
        private static Rect measureText(TextView tv, int pxSize, int strokePx) {
            String text = textOf(tv);
            Typeface typeface = tv.getTypeface();
            // The style comes from the view's typeface, or 0 without one. The stroke width is
            // included in the measured size.
            int textStyle = typeface!=null ? typeface.getStyle() : 0;
            return TextMetrics.measure(text, typeface, pxSize, strokePx, textStyle);
        }

        /**
         * Find a rect which size to fit textRect, and scale it to targetRect, then
         * move the rect in center of targetRect
         *
         * @param textRect
         *            text rect which size with how long text, and how large
         *            text size.
         * @param rotationPivot
         *            a point in screen, which is a center for rotation. If
         *            this point is null, than use targetRect's center as rotation
         *            pivot point.
         * @param targetRect
         *            holder rect, which measured from view
         * @param rotation
         *            rotation in degrees
         * @return a new rect which can hold text.
         */
        private static Rect placeRect(Rect textRect, PointF rotationPivot,
                                      Rect targetRect, float rotation) {
            RectF textBounds = new RectF(textRect);
            RectF targetBounds = new RectF(targetRect);

            // move text rect toward origin point
            Matrix move2Center = new Matrix();
            // Shifts the text rect's center onto the pivot, or onto the target's center. Example:
            // text (0,0,200,50) with pivot (640,360) becomes (540,335,740,385).
            move2Center.postTranslate(-textRect.centerX(), -textRect.centerY());
            if(rotationPivot != null) {
                move2Center.postTranslate(rotationPivot.x, rotationPivot.y);
            } else {
                move2Center.postTranslate(targetBounds.centerX(), targetBounds.centerY());
            }

            move2Center.mapRect(textBounds); // move text rect toward end point

            // ResizableView.Geometry.scaleRectToFit then fits the centered rect against
            // targetBounds for the given rotation.
            textBounds = ResizableView.Geometry.scaleRectToFit(targetBounds, textBounds, rotation);
            return ResizableView.Geometry.toRect(textBounds);
        }

        /**
         * Get border scale.
         * @return border size / font size.
         */
        private static float borderScale(EffectDefinition effect) {
            // Ratio of the effect's borderWidth to its fontSize, from the first value of each
            // param. It is 0 when the effect or either param is missing, the font size is not
            // positive, or the border is not smaller than the font. Example: fontSize 60 and
            // borderWidth 6 give 0.1.
            float scale = 0;
            if(effect != null) {
                IntParam fontSizeParam = (IntParam) effect.getParam("fontSize");
                IntParam borderSizeParam = (IntParam) effect.getParam("borderWidth");
                if(borderSizeParam != null) {
                    if(fontSizeParam != null && fontSizeParam.current[0]>0) {
                        if(fontSizeParam.current[0] > borderSizeParam.current[0]) {
                            scale = (float)borderSizeParam.current[0] / fontSizeParam.current[0];
                        }
                    }
                }
            }
            return scale;
        }

        private void refreshLayout() {
            // Rotation is 0 when the clip has no coordinates.
            Rect rect = computeBounds(clip);
            final float rotation = (clip.coordinates != null) ? clip.coordinates.rotateAngle : 0;
            ResizableView resizingView = resizeView;
            int left = rect.left;
            int top = rect.top;
            int width = rect.width();
            int height = rect.height();

            ViewParent parent = resizingView.getParent();
            // A computed width or height equal to MATCH_PARENT (-1) or WRAP_CONTENT (-2) is read
            // as that constant and replaced with the parent's or the box's current size.
            switch (width) {
                case ViewGroup.LayoutParams.MATCH_PARENT:
                    width = (parent!=null && parent instanceof View) ?
                            ((View) parent).getWidth() : resizingView.getWidth();
                    break;
                case ViewGroup.LayoutParams.WRAP_CONTENT:
                    width = resizingView.getWidth();
                    break;
            }

            switch (height) {
                case ViewGroup.LayoutParams.MATCH_PARENT:
                    height = (parent!=null && parent instanceof View) ?
                            ((View) parent).getHeight() : resizingView.getHeight();
                    break;
                case ViewGroup.LayoutParams.WRAP_CONTENT:
                    height = resizingView.getHeight();
                    break;
            }

            // The box grows by its padding on every side, so its content area matches the text
            // rect. Example: rect at (100,50) sized 300x80 with padding 10x8 gives
            // (90,42,410,138), unless the minimum size is larger.
            int paddingWidth = resizingView.getContentPaddingWidth();
            int paddingHeight = resizingView.getContentPaddingHeight();
            Rect initRect = new Rect();
            initRect.left = left - paddingWidth;
            initRect.top = top - paddingHeight;

            initRect.right = initRect.left +
                    Math.max(resizingView.getMinimumWidth(), width) + paddingWidth*2;

            initRect.bottom = initRect.top +
                    Math.max(resizingView.getMinimumHeight(), height) + paddingHeight*2;

            resizingView.setBounds(initRect, rotation);

            // Every relayout also queues a re-render of the preview bitmap.
            syncPreview(clip);
        }

        /**
         * Returns the box in container pixels for the clip. Placement comes from its coordinates,
         * or from the effect's position and align params when it has none, and in that case width
         * and height stay 0. The text measured is whatever contentView shows, or its hint, so the
         * view's text must be set before calling.
         */
        public final Rect computeBounds(TextClip clip) {
            // get position and size in view-bounds
            EffectDefinition effect;
            TextClip.Coordinates crd = clip.coordinates;
            float coordinateX = 0, coordinateY = 0, coordinateWidth = 0, coordinateHeight = 0;
            int horizontalAlign, verticalAlign;
            float rotateAngle = 0;
            if(crd != null) {
                coordinateX = crd.x;
                coordinateY = crd.y;

                coordinateWidth = crd.width;
                coordinateHeight = crd.height;

                horizontalAlign = crd.horizontalAlign;
                verticalAlign = crd.verticalAlign;

                rotateAngle = crd.rotateAngle;
            } else {
                effect = clip.glfx;
                FloatParam xParam = (FloatParam) effect.getParam("positionX");
                if(xParam != null) {
                    coordinateX = xParam.current[0];
                }
                FloatParam yParam = (FloatParam)effect.getParam("positionY");
                if(yParam != null) {
                    coordinateY = yParam.current[0];
                }

                IntParam hAlignParam = (IntParam) effect.getParam("horizontalAlign");
                int hAlign = hAlignParam!=null ? hAlignParam.current[0] : 0;
                // Any align value other than 1 or 2 maps to 0.
                switch(hAlign) {
                    case 1:
                        horizontalAlign = 1;
                        break;
                    case 2:
                        horizontalAlign = 2;
                        break;
                    default:
                        horizontalAlign = 0;
                }

                IntParam vAlignParam = (IntParam) effect.getParam("verticalAlign");
                int vAlign = vAlignParam!=null ? vAlignParam.current[0] : 0;
                switch(vAlign) {
                    case 1:
                        verticalAlign = 1;
                        break;
                    case 2:
                        verticalAlign = 2;
                        break;
                    default:
                        verticalAlign = 0;
                }
            }

            int fontSize = scaleWidth(clip.normFontSize);
            // Example: an 80 px font with border scale 0.1 gives an 8 px stroke.
            int strokeSize = Math.round(fontSize * borderScale(clip.glfx));

            // measure text size;
            Rect textRect = measureText(contentView, fontSize, strokeSize);

            int totalWidth, totalHeight;
            // A positive stored width or height, taken as a fraction of the bounds, overrides the
            // measured text size.
            totalWidth = coordinateWidth > 0 ? Math.round(coordinateWidth * bounds.width()) : textRect.width();
            totalHeight = coordinateHeight > 0 ? Math.round(coordinateHeight * bounds.height()) : textRect.height();

            // Anchor point in pixels. Example: x 0.5 on a 1280-wide area starting at 0 gives 640.
            int offsetX = Math.round(bounds.left + coordinateX * bounds.width());
            int offsetY = Math.round(bounds.top + coordinateY * bounds.height());

            // Align 1 makes the anchor the right or bottom edge, 2 the center, and 0 the left or
            // top edge. Example: width 300 with align 2 moves offsetX from 640 to 490.
            switch (horizontalAlign) {
                case 1:
                    offsetX -= totalWidth;
                    break;
                case 2:
                    offsetX -= totalWidth / 2;
                    break;
                default:
                    break;
            }

            switch (verticalAlign) {
                case 1:
                    offsetY -= totalHeight;
                    break;
                case 2:
                    offsetY -= totalHeight / 2;
                    break;
                default:
                    break;
            }

            // The pivot is the center of the target rect. placeRect centers the measured text
            // there, and fitInside then adjusts it against the safe area.
            PointF pivot = new PointF();
            pivot.x = offsetX + totalWidth / 2f;
            pivot.y = offsetY + totalHeight / 2f;
            Rect targetRect = new Rect(offsetX, offsetY, offsetX + totalWidth, offsetY + totalHeight);
            targetRect = placeRect(textRect, pivot, targetRect, rotateAngle);
            targetRect = fitInside(targetRect, rotateAngle);

            return targetRect;
        }

        /**
         * 调整预览图的目标
         * @param bounds    中心绘制矩形区域
         * @param rotationDegree 旋转角度
         * @return 调整后
         */
        @SuppressWarnings("ConstantConditions")
        private Rect fitInside(Rect bounds, float rotationDegree) {
            // Checks whether the rect, rotated about its own center, overlaps the safe area in
            // both frames: the rotated rect against the safe area, and the plain rect against the
            // safe area rotated back. If both overlap, the rect is returned unchanged.
            RectF centerBounds = bounds!=null ? new RectF(bounds) : null;
            RectF safeBounds = this.safeBounds!=null ? new RectF(this.safeBounds) : null;

            boolean overlapsSafeArea = false;
            if(centerBounds!=null && safeBounds!=null) {
                Matrix rotateMatrix = new Matrix();
                PointF pivot = new PointF(centerBounds.centerX(), centerBounds.centerY());
                rotateMatrix.postRotate(rotationDegree, pivot.x, pivot.y);

                RectF rotateRect = new RectF(centerBounds);
                rotateMatrix.mapRect(rotateRect);

                rotateMatrix.reset();
                rotateMatrix.postRotate(0-rotationDegree, pivot.x, pivot.y);

                RectF rotateSafeBounds = new RectF(safeBounds);
                rotateMatrix.mapRect(rotateSafeBounds);
                if( RectF.intersects(centerBounds, rotateSafeBounds)
                && RectF.intersects(safeBounds, rotateRect)) {
                    overlapsSafeArea = true;
                }
            }

            // Otherwise it computes two candidate offsets with Geometry.offsetToClear, one in
            // screen space (fa) and one in the rect's own rotated frame (fb). A candidate whose
            // overlap test already passes stays (0,0).
            if(!overlapsSafeArea) {
                RectF centerBounds2 = bounds!=null ? new RectF(bounds) : null;
                RectF safeBounds2 = this.safeBounds!=null ? new RectF(this.safeBounds) : null;

                if(centerBounds2!=null && safeBounds2!=null) {
                    Matrix rotateMatrix = new Matrix();
                    PointF pivot = new PointF(centerBounds2.centerX(), centerBounds2.centerY());
                    rotateMatrix.postRotate(rotationDegree, pivot.x, pivot.y);

                    RectF rotateRect = new RectF(centerBounds2);
                    rotateMatrix.mapRect(rotateRect);

                    PointF fa = new PointF();
                    if(!RectF.intersects(safeBounds2, rotateRect)) {
                        fa = ResizableView.Geometry.offsetToClear(rotateRect, safeBounds2);
                    }

                    rotateMatrix.reset();
                    rotateMatrix.postRotate(0-rotationDegree, pivot.x, pivot.y);

                    RectF rotateSafeBounds = new RectF(safeBounds2);
                    rotateMatrix.mapRect(rotateSafeBounds);

                    PointF fb = new PointF();
                    if(!RectF.intersects(centerBounds2, rotateSafeBounds)) {
                        fb = ResizableView.Geometry.offsetToClear(centerBounds2, rotateSafeBounds);

                        rotateMatrix.reset();
                        // Rotating about the origin is enough here because fb is a displacement,
                        // not a position, so it only needs to be turned into the screen frame.
                        rotateMatrix.postRotate(rotationDegree);
                        fb = ResizableView.Geometry.transformPoint(rotateMatrix, fb);
                    }

                    RectF newCenterBounds = new RectF(centerBounds2);

                    // The candidate with the larger length is applied. On a tie, fb is used.
                    if( ResizableView.Geometry.distance(fa, new PointF(0,0)) >
                        ResizableView.Geometry.distance(fb, new PointF(0,0))) {
                        newCenterBounds.offset(fa.x, fa.y);
                    } else {
                        newCenterBounds.offset(fb.x, fb.y);
                    }

                    centerBounds2 = newCenterBounds;
                }

                bounds = ResizableView.Geometry.toRect(centerBounds2);
            }

            return bounds;
        }

        @Override
        public final void onDismiss() {
            // Commits the edits, then clears lastRect so the next resize searches the full
            // font-size range again.
            commitAndRebind();

            this.lastRect = null;
        }

        /**
         * On resizing title view, need to compute new font-size
         * @param view title view which resizing
         * @param action resizing operation
         * @param request request param
         * @param state current adjusting state
         * @return new state
         */
        @Override
        public final ResizableView.ResizeState onResizing(
                View view, int action, ResizableView.ResizeRequest request, ResizableView.ResizeState state) {

            Rect firstBounds = request.origin;
            Rect specifiedMaxBounds = request.limit;

            Rect maximumBounds = state.bounds;
            PointF pivot = state.pivot;
            float angle = state.rotation;
            // Work is done only when the request has no limit, the box size differs from the
            // limit, or the box center has left the safe area. Otherwise the state is returned
            // unchanged.
            if(specifiedMaxBounds==null || specifiedMaxBounds.width()!=maximumBounds.width() || specifiedMaxBounds.height()!=maximumBounds.height()
            || !safeBounds.contains(maximumBounds.centerX(), maximumBounds.centerY())) {
                // size will change and out of preview
                // check whether over maximum or minimum
                Rect evalBounds = new Rect();
                // An edge drag grows the search box on both sides by the larger of the width and
                // height change. Example: 300x80 dragged to 340x80 gives dW 40 and dL 40, so the
                // search box is 380x160. Other actions use a square whose side is the larger box
                // dimension.
                if(action == ResizableView.ResizeHandle.LEFT
                        || action == ResizableView.ResizeHandle.RIGHT
                        || action == ResizableView.ResizeHandle.TOP
                        || action == ResizableView.ResizeHandle.BOTTOM) {
                    if(firstBounds!=null) {

                        int dW = maximumBounds.width()-firstBounds.width();
                        int dH = maximumBounds.height()-firstBounds.height();

                        int dL = Math.max(dW, dH);
                        evalBounds.right = Math.max(firstBounds.width()+dL*2, 0);
                        evalBounds.bottom = Math.max(firstBounds.height()+dL*2, 0);
                        // Only a non-null pivot is moved, and it becomes the center of the box
                        // where the drag started.
                        pivot = pivot!=null ? new PointF(firstBounds.centerX(), firstBounds.centerY()) : null;
                    } else {
                        evalBounds.right = Math.max( Math.max(maximumBounds.width(), maximumBounds.height()), 0);
                        evalBounds.bottom = evalBounds.right;
                        pivot = pivot!=null ? new PointF(maximumBounds.centerX(), maximumBounds.centerY()) : null;
                        firstBounds = maximumBounds;
                    }
                } else {
                    evalBounds.right = Math.max( Math.max(maximumBounds.width(), maximumBounds.height()), 0);
                    evalBounds.bottom = evalBounds.right;
                    firstBounds = maximumBounds;
                }

                // Font-size limits are 3.125% and 28.125% of the preview width, which is 40 to 360
                // px at 1280. If the search box grew in both dimensions since the last call, the
                // text may not shrink below its current size. If it shrank in both, it may not
                // grow past it. An unchanged box fixes the size.
                int MIN_TEXT_SIZE = scaleWidth(0.03125f);
                int MAX_TEXT_SIZE = scaleWidth(0.28125f);
                int currentFontSize = scaleWidth(clip.normFontSize);
                if(lastRect != null) {
                    if(lastRect.width()<=evalBounds.width() && lastRect.height()<=evalBounds.height()) {
                        MIN_TEXT_SIZE = currentFontSize;
                    }
                    if(lastRect.width()>=evalBounds.width() && lastRect.height()>=evalBounds.height()) {
                        MAX_TEXT_SIZE = currentFontSize;
                    }
                }

                lastRect = evalBounds;
                TextView tv = (TextView)view;
                String text = textOf(tv);
                Typeface typeface = tv.getTypeface();
                int style = typeface!=null ? typeface.getStyle() : 0;
                float borderScale = borderScale(clip.glfx);
                // fitFontSize searches between the two limits using the shared cache.
                int computedTextSize = TextMetrics.fitFontSize(text, typeface, borderScale, style, MIN_TEXT_SIZE, MAX_TEXT_SIZE, evalBounds, cache);

                int computedStrokeSize = Math.round(computedTextSize * borderScale);

                // find a rect that size fit for content
                Rect textRect = measureText((TextView)view, computedTextSize, computedStrokeSize);

                Rect newRect = placeRect( textRect, pivot, firstBounds, angle);

                setTextSizePx(computedTextSize);
                // Stored as a fraction of the preview width, using 1280 when the width is 0.
                // Example: 90 px on 1280 gives about 0.0703.
                clip.setNormFontSize((float)computedTextSize / (bounds.width()>0 ? bounds.width() : 1280));

                Rect finalRect = fitInside(newRect, angle);

                ResizableView.ResizeState newState = ResizableView.copyState(state);
                RectF maxBounds = maximumBounds!=null ? new RectF(maximumBounds) : null;
                RectF finalBounds = finalRect!=null ? new RectF(finalRect) : null;
                // The pivot is mapped from the old box to the final box, so the ResizableView
                // keeps rotating about the matching point.
                newState.pivot = ResizableView.Geometry.mapPivot(pivot, maxBounds, finalBounds, angle);
                newState.bounds = finalRect;

                return newState;
            }

            return state;
        }

        @Override
        public final void onResized(int mode, int handle, final ResizableView.ResizeState state) {
            // Turns the box into the clip's normalized anchor, size and rotation. A center move or
            // a corner scale keeps the clip's alignment (0 and 0 when it has no coordinates). Any
            // other handle stores center alignment (2 and 2).
            panel.active = true;

            // get bounds rotation of title-view
            Rect screenBounds = state.bounds;
            float rotation = state.rotation;
            // get left-top corner and size of rect
            int x = screenBounds.left;
            int y = screenBounds.top;
            int w = screenBounds.width();
            int h = screenBounds.height();


            int alignH = 2;
            int alignV = 2;
            final TextClip.Coordinates crd = clip.coordinates;
            if((mode==ResizableView.ResizeMode.MOVE && handle==ResizableView.ResizeHandle.CENTER)
                    || (mode==ResizableView.ResizeMode.SCALE && handle==ResizableView.ResizeHandle.CORNER)) {
                if (crd != null) {

                    alignH = crd.horizontalAlign;
                    alignV = crd.verticalAlign;
                } else {
                    alignH = 0;
                    alignV = 0;
                }
            }
            // Example: box (490,320,790,400) with alignment 2 and 2 gives the anchor (640,360),
            // which on a 1280x720 area at the origin is stored as 0.5 and 0.5.
            switch (alignH) {
                case 1:
                    x += w;
                    break;
                case 2:
                    x += w / 2;
                    break;
            }

            switch (alignV) {
                case 1:
                    y += h;
                    break;
                case 2:
                    y += h / 2;
                    break;
            }


            float newX, newY, newW, newH;
            String text = clip.text;
            // With empty text the stored width and height are 0, so computeBounds later falls back
            // to the measured hint.
            if(text==null || text.isEmpty()) {
                w = h = 0;
            }
            newX = (float)(x-bounds.left) / bounds.width();
            newY = (float)(y-bounds.top) / bounds.height();
            newW = (float)w / bounds.width();
            newH = (float)h / bounds.height();

            // The rotation is stored rounded to whole degrees.
            clip.setCoordinates(newX, newY, newW, newH, alignH, alignV, Math.round(rotation));
            syncPreview(clip);
        }

        @Override
        public final boolean onTextEdit() {
            // All dialogs are closed at once. The input dialog is built inside App.runTask.
            dismissAllDialogs();

            App.runTask(new Runnable() {
                @Override
                public final void run() {
                    dismissDialog(INPUT_TAG);

                    TitleTextInputDialog dlg = new TitleTextInputDialog();
                    dlg.initialText = clip.text;

                    TitleEditorPanel opt = panel;
                    // The dialog starts at the selected entry's current duration, or 0 with no
                    // selection.
                    dlg.positionMicros = (float) (opt.selectedView!=null
                            ? ((TimelineEntry) opt.selectedView.getTag(R.id.timeline_unit)).getDurationUs() : 0L);

                    TimelineEntry unit = TitleEditorPanel.getUnit(opt.selectedView);
                    final TextClip selectedClip = TitleEditorPanel.getItemData(opt.selectedView);
                    // A regular clip may last until the next insert point after its start, and any
                    // other clip up to 10 s, each minus 0.5 s. The seek bar counts tenths of a
                    // second, so 9.5 s gives 95.
                    dlg.maxDurationUs = ((selectedClip!=null && selectedClip.isRegular())
                            ? opt.host.computeInsertTime(unit, opt.overlayUnits) - unit.beginUs
                            : 10000000L) - 500000L;
                    dlg.seekMax = (int) (dlg.maxDurationUs * 10f / 1000000f);

                    dlg.listener = new TitleTextInputDialog.TextInputListener() {
                        @Override
                        public final void onResult(String text, long positionUs, int action) {
                            // The STYLE action also opens the style dialog for this controller's
                            // view and clip after committing. Both paths set the text and commit
                            // before the dialog is closed.
                            if(action == TitleTextInputDialog.TextInputListener.InputAction.STYLE) {
                                setText(text);
                                commitAndRebind();
                                showTextEditDialog(TextOverlayController.this.view, TextOverlayController.this.clip);
                            } else {
                                setText(text);
                                commitAndRebind();
                            }

                            dismissDialog(INPUT_TAG);
                            // update title duration
                            TitleEditorPanel p = panel;
                            if(p.selectedView != null) {
                                TimelineEntry entry = (TimelineEntry) p.selectedView.getTag(R.id.timeline_unit);
                                if(entry != null) {
                                    TextClip entryClip = (TextClip) entry.clip;
                                    if(entryClip != null) {
                                        p.active = true;

                                        // The chosen position becomes the entry's new duration.
                                        // Example: 3 s changed to 5 s gives an offset of 2 s,
                                        // which an intro passes to shiftUnits.
                                        long offsetUs = positionUs - entry.getDurationUs();
                                        entry.endUs = entry.beginUs + positionUs;
                                        // outTimeUs follows the new length, which the picker's
                                        // ClipUtils.alignTextClips gives an outro or credits.
                                        entryClip.outTimeUs = entryClip.inTimeUs + positionUs;

                                        if(entryClip.isIntro) {
                                            p.shiftUnits(offsetUs);
                                        } else if(entryClip.isOutro) {
                                            // update credits
                                            for(int iunit=0; iunit<p.overlayUnits.size(); iunit++) {
                                                TimelineEntry overlayUnit = p.overlayUnits.get(iunit);
                                                boolean credits = ((TextClip)overlayUnit.clip).isCredits;
                                                if(credits) {
                                                    long durationUs = overlayUnit.getDurationUs();
                                                    overlayUnit.beginUs = entry.endUs;
                                                    overlayUnit.endUs = durationUs + entry.endUs;
                                                }
                                            }
                                        }

                                        // The scale and track layout are refreshed after any
                                        // duration change.
                                        p.refreshScale();
                                        p.layoutTracks();
                                    }
                                }
                            }
                        }
                    };
                    dlg.show(activity.getFragmentManager(), INPUT_TAG);
                }
            });

            return true;
        }

        @Override
        public final boolean onStyleEdit() {
            dismissAllDialogs();

            showTextEditDialog(anchorView, workingClip);

            return true;
        }

        @Override
        public final boolean onDelete() {
            TitleEditorPanel opt = panel;
            // Pending work on the panel and every dialog are cleared first, so nothing acts on the
            // clip being deleted.
            opt.clearPending(null);
            dismissAllDialogs();

            TitleEditorPanel p = panel;
            TextClip data = TitleEditorPanel.getItemData(p.selectedView);
            if(data != null) {
                p.active = true;

                // clear state
                if (data.isIntro) {
                    p.hasIntro = false;
                    p.introUnit = null;
                } else if (data.isOutro) {
                    p.hasOutro = false;
                } else if (data.isCredits) {
                    p.hasCredits = false;
                }
                p.trimIndicator.setVisibility(View.GONE);
                p.trimIndicator.reset();

                // remove from list
                TimelineEntry u = TitleEditorPanel.getUnit(p.selectedView);
                if(u != null) {
                    TextClip clip = (TextClip) u.clip;
                    if (clip.isIntro) {
                        // Deleting an intro pulls every later overlay unit and every main-track
                        // unit earlier by its duration. The overlay loop starts at index 1, where
                        // the intro itself is expected at index 0.
                        for (int i = 1; i < p.overlayUnits.size(); i++) {
                            TimelineEntry unit = p.overlayUnits.get(i);
                            unit.endUs = unit.endUs - u.getDurationUs();
                            unit.beginUs = unit.beginUs - u.getDurationUs();
                        }
                        for (int i = 0; i < p.mainTrackUnits.size(); i++) {
                            TimelineEntry unit = p.mainTrackUnits.get(i);
                            unit.endUs = unit.endUs - u.getDurationUs();
                            unit.beginUs = unit.beginUs - u.getDurationUs();
                        }
                    } else if (clip.isOutro) {
                        // Deleting an outro moves each credits unit to start where the outro
                        // began, keeping its length.
                        for (int iunit = 0; iunit < p.overlayUnits.size(); iunit++) {
                            TimelineEntry overlayUnit = p.overlayUnits.get(iunit);
                            boolean credits = ((TextClip) overlayUnit.clip).isCredits;
                            if (credits) {
                                long durationUs = overlayUnit.getDurationUs();
                                overlayUnit.beginUs = u.beginUs;
                                overlayUnit.endUs = durationUs + u.beginUs;
                            }
                        }
                    }

                    // remove unit from list
                    p.overlayUnits.remove(u);
                    // Track 1 of the project holds the same entries as overlayUnits.
                    p.host.getMediaSource().removeClipFromTrack(1, u);
                    p.selectedView = null;

                    // The removed entry is recorded in the edit history under track index 1,
                    // matching the removal above.
                    p.host.getEditHistory().record(1, u);

                    // notify data set changed
                    p.host.notifyChanged();

                }

                p.refreshScale();

                // update tracks
                List<Integer> redundantViews = new ArrayList<>();
                // Child indices are collected from last to first, so removing them in that order
                // never shifts an index still waiting to be removed.
                for(int iview=p.titleTrackLayout.getChildCount()-1; iview>=0; iview--) {
                    TimelineEntry item = TitleEditorPanel.getUnit((TrackClipView) p.titleTrackLayout.getChildAt(iview));
                    if(!p.overlayUnits.contains(item)) {
                        // remove redundant views
                        redundantViews.add(iview);
                    }
                }
                for(int iview: redundantViews) {
                    p.titleTrackLayout.removeViewAt(iview);
                }
                // update track layout
                p.layoutTracks();
            }

            // Returns true whether or not a clip was selected.
            return true;
        }

        /** 预览图渲染 */
        private void syncPreview(final TextClip clip) {
            // The first job moves the current bitmap by the difference between the current and
            // rendered positions, so a moved box shows the old image in its new place at once.
            App.runTask(new Runnable() {
                @Override
                public final void run() {
                    TextClip.Coordinates crd = clip.coordinates;

                    targetX = crd.x*bounds.width();
                    targetY = crd.y*bounds.height();

                    float da = targetX-renderX;
                    float db = targetY-renderY;
                    previewImage.setTranslationX(da);
                    previewImage.setTranslationY(db);
                }
            });

            pendingRender = new Runnable() {
                @Override
                public final void run() {
                    // Only the latest queued job renders. A job replaced by a newer call, or
                    // cleared by detachController, returns here.
                    if(this!=pendingRender) {
                        return;
                    }

                    final int textBoxWidth;
                    final int textBoxHeight;
                    // The render canvas is 1280x720 or 720x1280 depending on project orientation
                    // (isWideAspect holds for a portrait project). Size arguments are passed
                    // height first.
                    if(!panel.host.getMediaSource().isWideAspect()) {
                        textBoxWidth = 1280;
                        textBoxHeight = 720;
                    } else {
                        textBoxWidth = 720;
                        textBoxHeight = 1280;
                    }

                    // render text to a bitmap
                    final TextClip.Coordinates crd = clip.coordinates;
                    // The renderer gets the clip's effect, placement, font, colors, opacity and
                    // border and shadow settings, then produces a bitmap of the canvas size.
                    TextRenderer render = new TextRenderer();
                    render.setEffect(clip.glfx);
                    if(crd!=null) {
                        float x = crd.x;
                        float y = crd.y;
                        float width = crd.width;
                        float height = crd.height;

                        int horizontalAlign, verticalAlign;
                        // Alignment values other than 1 and 2 become 0, as in computeBounds.
                        switch(crd.horizontalAlign) {
                            case 1:
                                horizontalAlign = 1;
                                break;
                            case 2:
                                horizontalAlign = 2;
                                break;
                            default:
                                horizontalAlign = 0;
                        }

                        switch(crd.verticalAlign) {
                            case 1:
                                verticalAlign = 1;
                                break;
                            case 2:
                                verticalAlign = 2;
                                break;
                            default:
                                verticalAlign = 0;
                        }

                        render.setCoordinates(x,y,width,height,
                                horizontalAlign, verticalAlign, crd.rotateAngle);
                    }

                    render.setTextAlignment(clip.textAlignment);

                    render.setFontAndSize(clip.fontName, clip.normFontSize, textBoxHeight, textBoxWidth);
                    int fontColor = clip.fontColor;
                    int outlineColor = clip.fontColor;
                    Typeface typeface = clip.typeface;
                    int style = clip.fontStyle;
                    // Bit 1 of the stored style maps to BOLD and bit 2 to ITALIC. Other bits are
                    // dropped.
                    int fontStyle = (style&1)==1?Typeface.BOLD:Typeface.NORMAL;
                    fontStyle = (style&2)==2? (fontStyle|Typeface.ITALIC) : fontStyle;
                    render.setFontStyle(fontColor, outlineColor, 2, 1, typeface, fontStyle);
                    render.setFaceOpacity(clip.faceOpacity);
                    render.setBorder(clip.borderWidth, clip.borderColor, clip.borderColor);
                    render.setFaceEnabled(clip.faceEnabled);
                    render.setBorderOpacity(clip.borderOpacity);
                    render.setBorderEnabled(clip.borderEnabled);
                    render.setShadowEnabled(clip.shadowEnabled);
                    // Shadow color, distance and fill are passed only when the shadow is enabled,
                    // while its opacity is always set.
                    if(clip.shadowEnabled) {
                        render.setShadow(clip.shadowColor, clip.shadowDistance, clip.shadowFilled);
                    }
                    render.setShadowOpacity(clip.shadowOpacity);
                    render.setText(clip.text);
                    render.setSize(textBoxHeight, textBoxWidth);
                    Bitmap textBitmap = render.render();

                    final Drawable drawable = new BitmapDrawable(textBitmap);
                    App.runTask(new Runnable() {
                        @Override
                        public void run() {
                            // The bitmap is discarded if this controller has been replaced in the
                            // meantime.
                            if(controller != TextOverlayController.this) {
                                return;
                            }
                            // The rendered position is taken from the coordinates the bitmap was
                            // drawn with, so the remaining translation covers only moves made
                            // since the render began.
                            renderX = crd.x*bounds.width();
                            renderY = crd.y*bounds.height();
                            float da = targetX-renderX;
                            float db = targetY-renderY;

                            previewImage.setTranslationX(da);
                            previewImage.setTranslationY(db);
                            previewImage.setBackground(drawable);
                        }
                    });
                }
            };

            // Once detachController has shut the executor down, no render is queued. The job is
            // still stored in pendingRender.
            if(!((ExecutorService) executor).isShutdown()) {
                executor.execute(pendingRender);
            }
        }
    }

    /** 文本监听 */
    public interface TextOverlayListener {
        void setStyle(int style);
        void setAlignment(int alignment);
        void setFaceColor(int color, float opacity);
        void setBorderColor(int color, float opacity);
        void setShadowColor(int color, float opacity);
        void setBorderEnabled(boolean enabled);
        void setFaceEnabled(boolean enabled);
        void setShadowEnabled(boolean enabled);
        /**
         * The controller stores the third argument as the clip's font path.
         */
        void setFont(Typeface typeface, String displayName, String cachePath);
        void centerHorizontal();
        void centerVertical();
    }


    /**
     * Copy all text editing properties from srcClip to dstClip.
     * Does nothing if either clip is null.
     *
     * @param dstClip
     *            text clip to copy properties to in-place.
     * @param srcClip
     *            text clip to copy properties from.
     */
    static void copyTextFields(TextClip dstClip, TextClip srcClip) {
        if(dstClip == null || srcClip == null) {
            return;
        }

        // Properties go through the clip's setters where they exist, in the same groups as the
        // editor: text, font, face, border, shadow, alignment and style.
        dstClip.setText(srcClip.text);

        dstClip.setFontName(srcClip.fontName);
        dstClip.setFontPath(srcClip.fontPath);
        dstClip.setTypeface(srcClip.typeface);

        dstClip.faceEnabled = srcClip.faceEnabled;
        dstClip.setNormFontSize(srcClip.normFontSize);
        dstClip.setFontColor(srcClip.fontColor);
        dstClip.faceOpacity = srcClip.faceOpacity;

        dstClip.borderEnabled = srcClip.borderEnabled;
        dstClip.setBorderColor(srcClip.borderColor);
        dstClip.setBorderWidth(srcClip.borderWidth);
        dstClip.borderOpacity = srcClip.borderOpacity;

        dstClip.shadowEnabled = srcClip.shadowEnabled;
        dstClip.setShadowColor(srcClip.shadowColor);
        dstClip.setShadowDistance(srcClip.shadowDistance);
        dstClip.shadowFilled = srcClip.shadowFilled;
        dstClip.shadowOpacity = srcClip.shadowOpacity;

        dstClip.setTextAlignment(srcClip.textAlignment);
        dstClip.setFontStyle(srcClip.fontStyle);

        // This assigns the reference, so afterwards both clips share the same effect object.
        dstClip.glfx = srcClip.glfx;

        TextClip.Coordinates srcCrd = srcClip.coordinates;
        // Coordinates are copied only when the source has them. Otherwise the destination keeps
        // its own.
        if(srcCrd != null) {
            dstClip.setCoordinates(
                    srcCrd.x, srcCrd.y,
                    srcCrd.width, srcCrd.height,
                    srcCrd.horizontalAlign, srcCrd.verticalAlign,
                    srcCrd.rotateAngle);
        }
    }

}
