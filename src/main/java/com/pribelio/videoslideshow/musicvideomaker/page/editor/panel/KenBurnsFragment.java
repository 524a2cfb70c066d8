/*
 * Edits a clip's pan-and-zoom effect by letting the user pick a start and an end crop region on
 * two previews of the clip's image. On view creation it binds the host's zoom controller to this
 * panel, sizes both preview frames to the output aspect ratio, and loads the clip image into each
 * with Glide. Zoom gestures edit whichever region is selected, and a finished zoom, reset or
 * random action rewrites the shared ItemState's RoiEffect. Apply copies that effect onto the clip
 * and hands the clip back to the host. The host reference exists only between onAttach and
 * onDetach, so every view callback depends on the fragment being attached.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.percent.PercentLayoutHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.BaseEditorFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.EditorRefreshListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.HelpScreen;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherController;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ZoomTouchListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.state.ItemState;
import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.widget.RegionFocusImageView;

public final class KenBurnsFragment extends BaseEditorFragment {

    /**
     * Refers to the shared unit-rect constant itself; reset stores this same instance into
     * startRect and endRect, so region rects are only ever replaced, never mutated in place.
     */
    private final RectF defaultRect = ZoomTouchListener.UNIT_RECT;

    /**
     * The host must implement this interface, since getListenerClass reports it and onAttach casts
     * the listener to it.
     */
    public interface KenBurnsHost extends PanelHost, SelectionListener {
        ItemState getKenBurnsState();
        boolean isPortrait();
        View getSubpanelView();
        View getResetButton();
    }

    private KenBurnsHost controller;
    private RegionFocusImageView startFocusView, endFocusView;
    private View[] startViews, endViews;

    /**
     * Chooses which region zoom callbacks, refreshes and the random action apply to: true for the
     * start region, false for the end region.
     */
    private boolean startSelected;

    private VideoClip effect;
    private ItemState kenBurnsState;
    /**
     * These begin as copies of the unit rect, meaning the whole image, and setRegion swaps in new
     * instances.
     */
    private RectF startRect = new RectF(defaultRect),
            endRect = new RectF(defaultRect);

    @Override
    protected Class<? extends PanelHost> getListenerClass() {
        return KenBurnsHost.class;
    }

    @Override
    protected int getPanelId() {
        return R.layout.editor_kenburns_subpanel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View[] areas;

        controller.getZoomController().mode = 1;

        // find crop rect areas
        final View startArea = view.findViewById(R.id.kenburnsStartArea),
                endArea = view.findViewById(R.id.kenburnsEndArea);
        areas = new View[] { startArea, endArea };

        // make focus areas click through clickable
        View.OnClickListener focusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRegion(v.getId() == R.id.kenburnsStartArea);
            }
        };
        // One shared listener serves both areas and tells them apart by view id, so any other id
        // selects the end region.
        for (View area : areas)
            area.setOnClickListener(focusClickListener);

        // bind layout change listeners
        final View startFrame = view.findViewById(R.id.kenburnsStartFrame),
                endFrame = view.findViewById(R.id.kenburnsEndFrame);
        // Each frame re-sizes itself once its real size is known, because the first
        // layoutCropViews call below runs before measurement with no output size.
        startFrame.addOnLayoutChangeListener(layoutChangeListener);
        endFrame.addOnLayoutChangeListener(layoutChangeListener);

        // initiate initial layout
        layoutCropViews(-1, -1, startFrame, endFrame);

        // load images
        final ImageView startImage = (ImageView) view.findViewById(R.id.kenburnsStartImage),
                endImage = (ImageView) view.findViewById(R.id.kenburnsEndImage);
        loadImage(startImage);
        loadImage(endImage);

        // crop focus views
        startFocusView = (RegionFocusImageView) view.findViewById(R.id.kenburnsStartFocus);
        endFocusView = (RegionFocusImageView) view.findViewById(R.id.kenburnsEndFocus);
        // Grouped so selectRegion can flip the selected state of each region's area and overlay
        // together.
        startViews = new View[] { startArea, startFocusView };
        endViews = new View[] { endArea, endFocusView };

        // bind zoom callback
        controller.setZoomCallback(regionListener);

        setResetVisible(true);

        // setup sub panel
        View subpanel = controller.getSubpanelView();

        // play switcher
        ViewSwitcher playSwitcher = (ViewSwitcher) subpanel.findViewById(R.id.kenburnsPlay);
        SwitcherController switcherController = new SwitcherController(playSwitcher,
                controller.getSwitcherCallbacks(), 0, 1);
        controller.bindSwitcher(switcherController);

        // bind buttons
        subpanel.findViewById(R.id.kenburnsReset).setOnClickListener(resetClickListener);
        subpanel.findViewById(R.id.kenburnsRandom).setOnClickListener(randomClickListener);

        // init data
        effect = controller.getClip();
        kenBurnsState = controller.getKenBurnsState();

        // restore current zoom info
        final boolean hasEffect = kenBurnsState.item != null;
        // Restoring must follow the focus-view lookups above, because setRegion draws on those
        // views.
        if (hasEffect) {
            setRegion(true, kenBurnsState.item.beginROI.toRectF());
            setRegion(false, kenBurnsState.item.endROI.toRectF());
        }

        // The start region is selected last, which also zooms the controller to it, including when
        // the regions were just restored.
        selectRegion(true);
        controller.setHelpScreen(HelpScreen.PAN_AND_ZOOM);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reset button belongs to the host and is shared, so it is hidden again when this view
        // goes away.
        setResetVisible(false);
    }

    /**
     * Once these are unbound, zoom gestures no longer reach regionListener and the play switcher
     * no longer drives this panel.
     */
    @Override
    protected void onPanelShown() {
        controller.bindSwitcher(null);
        controller.setZoomCallback(null);
    }

    /**
     * Both previews show the same clip file, fitted and centered, so the two regions are chosen on
     * identical images.
     */
    private void loadImage(ImageView image) {
        final String path = controller.getClip().filePath;
        // load clip image
        Glide.with(image.getContext())
                .load(path)
                .fitCenter()
                .crossFade()
                .into(image);
    }

    private void setResetVisible(boolean visible) {
        ImageView resetButton = (ImageView) controller.getResetButton();
        resetButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // When hidden, resource 0 clears the drawable and the click listener is removed, so the
        // host button keeps no link to this fragment.
        resetButton.setImageResource(visible ? R.drawable.btn_reset : 0);
        resetButton.setOnClickListener(visible ? resetClickListener : null);
    }

    /**
     * Sets percent sizes so each frame keeps the output aspect ratio inside its parent. In
     * landscape with a 1000x400 parent, floor(400*16/9)=711 < 1000, so maxWidth = 400*1.778/1000 ≈
     * 0.711. In portrait with a 300x800 parent, floor(800*0.5625)=450 > 300, so maxHeight =
     * 300/0.5625/800 ≈ 0.667. With -1 sizes both limits stay 1.
     */
    private void layoutCropViews(int outWidth, int outHeight, View... views) {
        final boolean portrait = controller.isPortrait();

        // This is the output width over height: 9:16 for portrait, 16:9 for landscape.
        final float disRatio = portrait ? 9f / 16f : 16f / 9f;

        float maxWidth = 1f, maxHeight = 1f;
        if (outWidth > 0 && outHeight > 0) {
            // keep ratio when resize height
            if (portrait) {
                if (outWidth < Math.floor(outHeight * disRatio))
                    maxHeight = outWidth / disRatio / outHeight;
            // keep ratio when resize width
            } else {
                if (outWidth > Math.floor(outHeight * disRatio))
                    maxWidth = outHeight * disRatio / outWidth;
            }
        }

        // resize crop view relatively
        for (View view : views) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof PercentLayoutHelper.PercentLayoutParams) {
                PercentLayoutHelper.PercentLayoutParams lpp =
                        (PercentLayoutHelper.PercentLayoutParams) lp;
                PercentLayoutHelper.PercentLayoutInfo info =
                        lpp.getPercentLayoutInfo();
                info.aspectRatio = disRatio;
                // The unused dimension is set to -1 so the aspect ratio derives it from the other
                // one.
                info.widthPercent = portrait ? -1f : maxWidth;
                info.heightPercent = portrait ? maxHeight : -1f;
                view.requestLayout();
            }
        }
    }

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Point newSize = new Point(right - left, bottom - top),
                    oldSize = new Point(oldRight - oldLeft, oldBottom - oldTop);
            // This acts only on the change from a 0x0 size to a real size, which is the first real
            // layout; later resizes leave the percentages unchanged.
            if (!oldSize.equals(newSize.x, newSize.y) && oldSize.equals(0, 0) && !newSize.equals(0, 0)) {
                // layout the crop views if output size available
                layoutCropViews(newSize.x, newSize.y, v);
            }
        }
    };

    /**
     * Besides highlighting the chosen region, this moves the zoom controller to that region's
     * rect, so later gestures continue from the stored crop.
     */
    private void selectRegion(boolean start) {
        startSelected = start;
        for (View view : startViews)
            view.setSelected(startSelected);
        for (View view : endViews)
            view.setSelected(!startSelected);
        controller.getZoomController().zoomToRect(startSelected ? startRect : endRect);
    }

    /**
     * This only stores the rect and redraws the overlay; kenBurnsState changes only in the
     * zoom-end, reset and random handlers.
     */
    private void setRegion(boolean start, RectF rect) {
        if (start) {
            startRect = rect;
            startFocusView.setFocusRegion(startRect);
        } else {
            endRect = rect;
            endFocusView.setFocusRegion(endRect);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.editorMenuApply:
                // The active flag is set by any zoom end, reset or random action. When it is set,
                // the edited effect, which may be null, goes onto the clip; otherwise control goes
                // to the host's show().
                if (active) {
                    effect.setRoi(kenBurnsState.item);
                    controller.setClip(effect);
                } else {
                    controller.show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * While a gesture runs, only the preview overlay changes; the effect state is rebuilt when the
     * zoom ends.
     */
    private ZoomTouchListener.ZoomCallback regionListener = new ZoomTouchListener.ZoomCallback() {
        @Override
        public void onZoomChanged(RectF newRect) {
            setRegion(startSelected, newRect);
        }

        @Override
        public void onZoomEnd(RectF newRect) {
            active = true;
            setRegion(startSelected, newRect);

            // If both regions equal the unit rect, the item becomes null and no effect is stored;
            // if either differs, both regions are stored.
            final boolean modified = !defaultRect.equals(startRect) || !defaultRect.equals(endRect);
            if (modified) {
                RoiEffect.RoiRect startRoi = new RoiEffect.RoiRect((startRect)),
                        endRoi = new RoiEffect.RoiRect(endRect);
                kenBurnsState.item = new RoiEffect(2, startRoi, endRoi);
            } else {
                kenBurnsState.item = null;
            }
        }
    };

    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            active = true;
            // Here both regions equal the unit rect, so the check below leaves the item null.
            controller.getZoomController().zoomToRect(defaultRect);
            setRegion(true, defaultRect);
            setRegion(false, defaultRect);
            final boolean modified = !defaultRect.equals(startRect) || !defaultRect.equals(endRect);
            if (modified) {
                RoiEffect.RoiRect startRoi = new RoiEffect.RoiRect((startRect)),
                        endRoi = new RoiEffect.RoiRect(endRect);
                kenBurnsState.item = new RoiEffect(2, startRoi, endRoi);
            } else {
                kenBurnsState.item = null;
            }
        }
    };

    private View.OnClickListener randomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            active = true;
            // RoiEffect.parse builds a start and end region from the clip path and the output
            // ratio. Its result is stored as is, without the unit-rect check.
            RoiEffect roi = RoiEffect.parse(controller.getClip().filePath,
                    controller.isPortrait() ? 9f/16f : 16f/9f);
            setRegion(true, roi.beginROI.toRectF());
            setRegion(false, roi.endROI.toRectF());
            // The controller zooms to whichever region is currently selected, so the selection
            // survives randomizing.
            controller.getZoomController().zoomToRect(startSelected ? startRect : endRect);
            kenBurnsState.item = roi;
        }
    };

    @Override
    protected EditorRefreshListener getRefreshListener() {
        return playbackListener;
    }

    private EditorRefreshListener playbackListener = new EditorRefreshListener() {
        @Override
        public void onRefresh() {
            // On refresh, the zoom controller is zoomed again to the selected region's rect.
            selectRegion(startSelected);
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_kenburns_panel;
    }

    @Override
    protected int getPanelTitleRes() {
        return R.string.panel_kenburns_toolbar_title;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cast to the same type that getListenerClass reports.
        controller = (KenBurnsHost) listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is dropped so the detached fragment keeps no reference to it.
        controller = null;
    }
}
