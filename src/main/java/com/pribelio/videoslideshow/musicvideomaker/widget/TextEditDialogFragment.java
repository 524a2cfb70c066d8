/*
 * Runs a bottom-anchored dialog with two tabs, font and colour, whose controls edit a TextClip's
 * look through a TitleClipEditor.TextOverlayListener. TitlePagerAdapter inflates each TitlePage's
 * layout, and its createContent binds the views into the static ColorControl and TextControl
 * enums. Later listeners reach controls only through those enums, so they work only after the
 * pages are built and until onDestroyView clears them. The colour page shares hueColor,
 * currentColor, opacity and colorTarget among its bars, swatches and target buttons, and
 * applyColor sends each result to the face, border or shadow setter. The font page lists registry
 * fonts, downloads missing ones through FontRequestTask, and passes the chosen typeface to the
 * listener.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.TitleClipEditor;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.api.FontRequestTask;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.util.FontInfo;
import com.pribelio.videoslideshow.musicvideomaker.util.FontManager;
import com.pribelio.videoslideshow.musicvideomaker.util.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TextEditDialogFragment extends BaseDialog
{

    /**
     * Full-saturation, full-value colour at the current hue. The saturation bar derives every
     * shade from this value, so moving that bar never compounds earlier shade changes; only hue
     * moves and page setup overwrite it.
     */
    private AtomicInteger hueColor;

    /**
     * Last colour given to applyColor, including the chosen shade; the opacity bar re-applies it
     * with a new alpha so the shade survives opacity changes.
     */
    private AtomicInteger currentColor;

    /**
     * Alpha as a 0..1 fraction from the last applyColor; the hue and saturation bars reuse it so
     * changing colour keeps the current transparency.
     */
    private AtomicReference<Float> opacity;
    final String logTag = TextEditDialogFragment.class.getSimpleName();
    /**
     * Receives every edit made in the dialog; while it is null, most handlers only update their
     * own controls.
     */
    public TitleClipEditor.TextOverlayListener listener;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private View disableMask;
    private View noneColorView;
    /**
     * Clip whose values seed every control; handlers also read it to skip sending a style or
     * alignment equal to the stored one. The pages are built only when it is non-null.
     */
    public TextClip style;
    CustomSpinner typefaceSpinner;
    public TextEditCallback dismissCallback;
    /**
     * Which part of the text the colour controls edit: 0 face, 1 border, 2 shadow. It picks the
     * listener setter in applyColor and the enabled flag in refreshControls, and starts at 0 to
     * match the face button being selected first.
     */
    private int colorTarget;
    /**
     * Font whose download was started most recently from the list; when that download finishes,
     * the spinner selects it. Selecting a ready font clears it.
     */
    FontInfo selectedFont;

    public TextEditDialogFragment()
    {

        dismissCallback = null;
        selectedFont = null;
        // Zero start values only; the colour page's createContent overwrites them from the clip
        // before any bar listener can run.
        hueColor = new AtomicInteger(0);
        currentColor = new AtomicInteger(0);
        opacity = new AtomicReference<Float>(Float.valueOf(0.0F));
        colorTarget = 0;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Set in onCreate so the frame style and dialog theme apply before the dialog is created.
        setStyle(2, R.style.Theme_TextDialog);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Pins the dialog window to the screen bottom and stretches it to full width.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        View view = layoutinflater.inflate(R.layout.fragment_title_text_edit_dialog, viewgroup);
        // Page creation reads the clip's fields, so without a clip the pager and tabs are left
        // unset and the dialog shows only the bare layout.
        if (style != null)
        {
            viewPager = (CustomViewPager)view.findViewById(R.id.titleTextEditViewPager);
            // With two pages and a limit of 1, both pages are instantiated together. This keeps
            // every ColorControl and TextControl binding valid whichever tab is shown.
            viewPager.setOffscreenPageLimit(1);
            // Swiping is turned off through CustomViewPager, so pages change only through the
            // tabs.
            viewPager.setPagingEnabled(false);
            // Installs the adapter only if none is set yet, so an existing adapter is never
            // replaced.
            if (viewPager.getAdapter() == null)
            {
                // Array order is tab order: font first, colour second. Tab titles come from each
                // page's titleRes through getPageTitle.
                viewPager.setAdapter(new TitlePagerAdapter(new TitlePage[] {
                    new FontPage(), new ColorPage()
                }));
                viewPager.setEnabled(true);
            }
            tabLayout = (TabLayout)view.findViewById(R.id.titleTextEditTabs);
            // Creates one tab per adapter page and keeps tab selection and the current page in
            // step.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setSelectedTabIndicatorColor(ResourcesCompat.getColor(getResources(), R.color.app_main_blue, null));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        final View container;
        
        container = getView();
        
        if (container != null)
        {
            // Posted so it runs after layout, when the root has real width and height; before
            // layout both would read as 0.
            container.post(new Runnable() {
            	@Override
            	public void run() {
            		View view = container.findViewById(0x7f0b01ae);
                    FrameLayout obj = (FrameLayout)container;
                    // Side margin centres the target view within a square of the root's smaller
                    // side. For example, a 1080 wide, 600 high root gives (1080 - 600) / 2 = 240
                    // on each side, and a root at least as high as it is wide gives 0. The casts
                    // require a FrameLayout root and a target view whose parent is a LinearLayout.
                    int i = (obj.getWidth() - Math.min(obj.getWidth(), obj.getHeight())) / 2;
                    ((android.widget.LinearLayout.LayoutParams)view.getLayoutParams()).leftMargin = i;
                    ((android.widget.LinearLayout.LayoutParams)view.getLayoutParams()).rightMargin = i;
            	}
            });
        }
        // Each step can be null, for example when the fragment is not shown as a dialog; in that
        // case no touch hook is installed.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                View view1 = window.getDecorView();
                if (view1 != null)
                {
                    View view2 = view1.getRootView();
                    if (view2 != null)
                    {
                        // Every touch on the window's root view goes to dismissCallback, and its
                        // return value decides whether the touch is consumed.
                        view2.setOnTouchListener(new android.view.View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionevent)
                            {
                                // With no callback set, every touch on the root is consumed.
                                boolean flag = true;
                                if (dismissCallback != null)
                                {
                                    flag = dismissCallback.onTouched(motionevent);
                                }
                                return flag;
                            }
                        });
                    }
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        // The enum constants are static, so their views are released with this view hierarchy.
        for (ColorControl colorcontrol : ColorControl.values()) {
            colorcontrol.gradientView = null;
            colorcontrol.seekBar = null;
        }
        // Text control views are dropped too, so no font-page handler may run after this point.
        for (TextControl textcontrol : TextControl.values()) {
            textcontrol.view = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The host hears of the dismissal before the base class handles it.
        if(dismissCallback != null) {
            dismissCallback.onDismissed();
        }
        super.onDismiss(dialogInterface);
    }



    /**
     * Stores the colour and alpha as shared state first, so later bar moves build on them, then
     * forwards both to the part chosen by colorTarget. A null listener or any other colorTarget
     * value updates the state only.
     */
    private void applyColor(int i, float f)
    {
        currentColor.set(i);
        opacity.set(Float.valueOf(f));
        if (listener != null)
        {
            if (colorTarget == 0)
            {
                listener.setFaceColor(i, f);
                return;
            }
            if (colorTarget == 1)
            {
                listener.setBorderColor(i, f);
                return;
            }
            if (colorTarget == 2)
            {
                listener.setShadowColor(i, f);
                return;
            }
        }
    }

	/**
	 * Draws the saturation bar as a black, pure-hue, white gradient at the hue of the given
	 * colour, matching SaturationSeekListener: the left half darkens and the right half whitens.
	 * Only the hue is read, so a dark red and a bright red give the same bar. SATURATION_VALUE
	 * must already be bound.
	 */
	private static void updateSaturationBar(int i)
    {
        float af[] = new float[3];
        Color.colorToHSV(i, af);
        GradientDrawable gradientdrawable = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
            Color.HSVToColor(new float[] {
                af[0], 1.0F, 0.0F
            }), Color.HSVToColor(new float[] {
                af[0], 1.0F, 1.0F
            }), Color.HSVToColor(new float[] {
                af[0], 0.0F, 1.0F
            })
        });
        ColorControl.SATURATION_VALUE.getGradientView().setBackground(gradientdrawable);
    }

    /**
     * Draws the opacity bar as fully transparent through nearly opaque versions of the colour's
     * RGB; the colour's own alpha is ignored. For example, an opaque green gives green stops with
     * alpha 0, 1, and so on up to 254.
     */
    private static void updateOpacityBar(int i)
    {
        int ai[] = new int[255];
        for (int j = 0; j < 255; j++)
        {
            ai[j] = Color.argb(j, Color.red(i), Color.green(i), Color.blue(i));
        }

        GradientDrawable gradientdrawable = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, ai);
        ColorControl.OPACITY.getGradientView().setBackground(gradientdrawable);
    }

	/**
	 * Enables or disables all three bars from the current target's enabled flag in the clip. The
	 * disable mask is hidden (View.GONE) when the part is enabled and shown (View.VISIBLE) when
	 * disabled, and the none swatch is marked selected exactly when the part is disabled. The clip
	 * must be non-null.
	 */
	private void refreshControls()
    {
        boolean flag = true;
        boolean flag1;
        
        if (colorTarget == 0)
        {
            flag1 = style.faceEnabled;
        }
        else if (colorTarget == 1)
        {
            flag1 = style.borderEnabled;
        }
        else if (colorTarget == 2)
        {
            flag1 = style.shadowEnabled;
        }
        else
        {
            // Unknown targets count as enabled, so the bars stay usable.
            flag1 = true;
        }
        ColorControl.HUE.getSeekBar().setEnabled(flag1);
        ColorControl.SATURATION_VALUE.getSeekBar().setEnabled(flag1);
        ColorControl.OPACITY.getSeekBar().setEnabled(flag1);
        if (disableMask != null)
        {
            int i;
            if (flag1)
            {
                i = 8;
            }
            else
            {
                i = 0;
            }
            disableMask.setVisibility(i);
        }
        if (noneColorView != null)
        {
            View view = noneColorView;
            if (flag1)
            {
                flag = false;
            }
            view.setSelected(flag);
            return;
        }
    }

    private final class SaturationSeekListener
        implements android.widget.SeekBar.OnSeekBarChangeListener
    {
        @Override
        public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
        {
            // Below 120 the value darkens the hue, above 120 the saturation fades it towards white
            float af[] = new float[3];
            // Starts from hueColor and not currentColor, so each position maps to one fixed shade
            // of the current hue.
            Color.colorToHSV(hueColor.get(), af);
            // Position over 120 gives the factor. For example, 60 gives 0.5 and a half-dark
            // colour, 180 gives 1.5 and saturation 0.5 (half-way to white), and 240 gives
            // saturation 0, which is white. At exactly 120 the pure hue is kept.
            float f = (1.0F * (float)i) / 120F;
            if (i < 120)
            {
                af[2] = f;
            }
            else if (i > 120)
            {
                af[1] = 2.0F - f;
            }
            int j = Color.HSVToColor(af);
            // Only the opacity bar follows the new shade; the saturation bar still shows the hue
            // gradient.
            TextEditDialogFragment.updateOpacityBar(j);
            applyColor(j, ((Float)opacity.get()).floatValue());
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekbar)
        {
        }

    }


    private final class OpacitySeekListener
        implements android.widget.SeekBar.OnSeekBarChangeListener
    {

        @Override
        public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
        {
            // Maps position to alpha: 0..255 gives i / 255, for example 128 gives about 0.502.
            // Values outside that range clamp to 0 or 1, although the bar's maximum is 255.
            float f = 1.0F;
            if (i < 0)
            {
                f = 0.0F;
            }
            else if (i <= 255)
            {
                f = (1.0F * (float)i) / 255F;
            }
            // Re-applies the current shade with the new alpha, so moving opacity never changes the
            // colour.
            applyColor(currentColor.get(), f);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekbar)
        {
        }

    }


    private final class HueSeekListener
        implements android.widget.SeekBar.OnSeekBarChangeListener
    {

        @Override
        public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
        {
            // Position is a hue angle from 0 to the bar's maximum of 360, turned into a fully
            // saturated, full-value colour; both 0 and 360 give red.
            int j = Color.HSVToColor(new float[] {
                i, 1.0F, 1.0F
            });
            // Stored before the saturation bar is reset below, so the saturation listener fired by
            // that reset reads the new hue.
            hueColor.set(j);
            TextEditDialogFragment.updateSaturationBar(j);
            TextEditDialogFragment.updateOpacityBar(j);
            applyColor(j, ((Float)opacity.get()).floatValue());
            // Moving to the midpoint 120 selects the pure hue and discards any shade chosen
            // before. setProgress notifies SaturationSeekListener only when the position actually
            // changes.
            ColorControl.SATURATION_VALUE.getSeekBar().setProgress(120);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekbar)
        {
        }

    }


    private final class ColorClickListener
        implements android.view.View.OnClickListener
    {
        /**
         * Handles a palette swatch: the none swatch disables the current part, and any other
         * swatch enables it and loads its colour into the bars.
         */
        @Override
        public final void onClick(View view)
        {
            boolean flag;
            if (view.getId() != R.id.text_edit_color_none)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }
            // Sends the enabled state to the part chosen by colorTarget; a null listener makes
            // this throw, because it is not checked here.
            if (colorTarget == 0)
            {
                listener.setFaceEnabled(flag);
            }
            else if (colorTarget == 1)
            {
                listener.setBorderEnabled(flag);
            }
            else if (colorTarget == 2)
            {
                listener.setShadowEnabled(flag);
            }
            // Runs after the enable call so the bars, mask and none swatch match the part's new
            // state.
            refreshControls();
            if (flag)
            {
                // The swatch tag must be a numeric string, since it is parsed with Long.decode so
                // 32-bit ARGB values above Integer.MAX_VALUE still parse. The int cast keeps the
                // low 32 bits: "0xFF2196F3" becomes 4280391411, then -14575885.
                int i = (int)Long.decode((String)view.getTag()).longValue();
                // The current opacity is kept, so picking a swatch changes only the colour.
                float f = (Float)opacity.get();
                float af[] = new float[3];
                Color.colorToHSV(i, af);
                // Setting hue first fires HueSeekListener, which resets the saturation bar to 120.
                // The lines below then move that bar to the swatch's actual shade.
                ColorControl.HUE.getSeekBar().setProgress((int)af[0]);
                float af1[] = new float[3];
                Color.colorToHSV(i, af1);
                int j;
                // Inverse of SaturationSeekListener's mapping. A non-black colour with saturation
                // below 1 lands in 120..240; for example, saturation 0.5 gives 180. A fully
                // saturated but darker colour lands in 0..120; for example, value 0.25 gives 30.
                // The pure hue gives 120.
                if (af1[1] < 0.999F && af1[2] > 0.001F)
                {
                    j = (int)((1.0F - af1[1]) * 120F + 120F);
                }
                else if (af1[2] < 0.999F)
                {
                    j = (int)(af1[2] * 120F);
                }
                else
                {
                    j = 120;
                }
                ColorControl.SATURATION_VALUE.getSeekBar().setProgress(j);
                int k;
                // Opacity fraction turns into a bar position clamped to 0..255 and rounded; for
                // example, 0.5 gives 128.
                if (f < 0.0F)
                {
                    k = 0;
                }
                else if (f > 1.0F)
                {
                    k = 255;
                }
                else
                {
                    k = Math.round(255F * f);
                }
                ColorControl.OPACITY.getSeekBar().setProgress(k);
                // Final call sends the exact swatch colour, since the bar listeners fired above
                // applied values rebuilt from truncated hue and shade positions.
                applyColor(i, f);
            }
        }

        private ColorClickListener()
        {
        }

    }


    /**
     * Binds the three colour bars. Each constant holds the gradient view, seek bar and maximum,
     * and because enum constants are shared, there is one set of views per process.
     */
    private enum ColorControl
    {

        /**
         * Maximums set the bar scales: 360 hue degrees; 240 for shade, with 0..120 darkening and
         * 120..240 whitening; and 255 alpha steps.
         */
        HUE(R.id.text_edit_primary_color_pick_bar, R.id.text_edit_primary_color_pick, 360),
        SATURATION_VALUE(R.id.text_edit_secondary_color_pick_bar, R.id.text_edit_secondary_color_pick, 240),
        OPACITY(R.id.text_edit_opacity_pick_bar, R.id.text_edit_opacity_pick, 255);
        
        int maxValue;
        int gradientViewId;
        int seekBarId;
        View gradientView;
        SeekBar seekBar;
        
        private ColorControl(int gradientviewid, int seekbarid, int maxvalue)
        {

            gradientViewId = gradientviewid;
            seekBarId = seekbarid;
            maxValue = maxvalue;
        }

        public View getGradientView()
        {
            return gradientView;
        }

        public SeekBar getSeekBar()
        {
            return seekBar;
        }
    }

    /**
     * One pager page: layoutRes is inflated by TitlePagerAdapter, titleRes gives the tab title,
     * and createContent wires the inflated view and returns the object used as the page key.
     */
    private abstract class TitlePage
    {

        final int layoutRes;
        final int titleRes;

        abstract View createContent(View view);

        TitlePage(int i, int j)
        {
            layoutRes = i;
            titleRes = j;
        }
    }

    private final class TitlePagerAdapter extends PagerAdapter
    {

        /**
         * Fixed page list; its length is the page count and its order the tab order.
         */
        final TitlePage pages[];

        @Override
        public final int getCount()
        {
            return pages.length;
        }

        @Override
        public final CharSequence getPageTitle(int i)
        {
            TitlePage titlepage = pages[i];
            // A null page slot gets no tab title.
            return titlepage != null ? getString(titlepage.titleRes) : null;
        }

        @Override
        public final boolean isViewFromObject(View view, Object obj)
        {
            // The page key returned by instantiateItem is the page's root view itself, so identity
            // comparison finds it.
            boolean flag;
            if (view == obj)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }
            return flag;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewgroup, int i)
        {
            // Inflated without attaching, then added by hand, as ViewPager expects from
            // instantiateItem. createContent must return the view that was added, or
            // isViewFromObject and destroyItem would not recognise it.
            TitlePage titlepage = pages[i];
            View view;
            if (titlepage == null)
            {
                view = null;
            }
            else
            {
                // getActivity must be non-null, so pages can only be built while the fragment is
                // attached.
                View view1 = getActivity().getLayoutInflater().inflate(titlepage.layoutRes, viewgroup, false);
                viewgroup.addView(view1);
                view = titlepage.createContent(view1);
            }
            return view;
        }

        @Override
        public final void destroyItem(ViewGroup viewgroup, int position, Object obj)
        {
            // Removes the page view only; the enum bindings it filled stay until onDestroyView
            // clears them.
            if (obj instanceof View)
            {
                viewgroup.removeView((View)obj);
            }
        }

        TitlePagerAdapter(TitlePage atitlepage[])
        {
            pages = atitlepage;
        }
    }


    private final class ColorPage extends TitlePage
    {

        ColorPage()
        {
            // Colour page uses the colour layout and the colour tab title.
            super(R.layout.view_title_edit_color, R.string.text_edit_dialog_color_label);
        }

        @Override
        final View createContent(View view)
        {
            // Binds every ColorControl to this page's views and sets each bar's maximum before any
            // listener or progress is set.
            ColorControl acolorcontrol[] = ColorControl.values();
            int i = acolorcontrol.length;
            for (int j = 0; j < i; j++)
            {
                ColorControl colorcontrol = acolorcontrol[j];
                colorcontrol.gradientView = view.findViewById(((ColorControl) (colorcontrol)).gradientViewId);
                colorcontrol.seekBar = (SeekBar)view.findViewById(((ColorControl) (colorcontrol)).seekBarId);
                colorcontrol.getSeekBar().setMax(((ColorControl) (colorcontrol)).maxValue);
            }
            
            disableMask = view.findViewById(R.id.seekBarAreaDisableMask);
            final View faceButton = view.findViewById(R.id.btn_title_face);
            final View borderButton = view.findViewById(R.id.btn_title_border);
            final View shadowButton = view.findViewById(R.id.btn_title_shadow);
            // Face starts selected, matching colorTarget's start value of 0.
            faceButton.setSelected(true);
            faceButton.setClickable(true);
            // Switches editing to the face and loads its stored colour and opacity into the bars.
            faceButton.setOnClickListener(new android.view.View.OnClickListener() {
            	final View faceButtonF = faceButton;
            	final View borderButtonF = borderButton;
            	final View shadowButtonF = shadowButton;
            	@Override
            	public final void onClick(View view1)
                {
                    // Target is changed first, so every applyColor triggered by the setProgress
                    // calls below goes to the face setter.
                    colorTarget = 0;
                    int i = style.fontColor;
                    float f = style.faceOpacity;
                    float af[] = new float[3];
                    Color.colorToHSV(i, af);
                    ColorControl.HUE.getSeekBar().setProgress((int)af[0]);
                    float af1[] = new float[3];
                    Color.colorToHSV(i, af1);
                    int j;
                    // Same shade mapping as the swatch handler: non-black and not fully saturated
                    // gives 120..240, darker gives 0..120, and the pure hue gives 120.
                    if (af1[1] < 0.999F && af1[2] > 0.001F)
                    {
                        j = (int)((1.0F - af1[1]) * 120F + 120F);
                    }
                    else if (af1[2] < 0.999F)
                    {
                        j = (int)(af1[2] * 120F);
                    }
                    else
                    {
                        j = 120;
                    }
                    ColorControl.SATURATION_VALUE.getSeekBar().setProgress(j);
                    int k;
                    if (f < 0.0F)
                    {
                        k = 0;
                    }
                    else if (f > 1.0F)
                    {
                        k = 255;
                    }
                    else
                    {
                        // Example: a stored face opacity of 0.25 rounds to 63.75, giving position
                        // 64.
                        k = Math.round(255F * f);
                    }
                    ColorControl.OPACITY.getSeekBar().setProgress(k);
                    // Sends the exact stored colour again, replacing the approximations pushed by
                    // the bar listeners.
                    applyColor(i, f);
                    faceButtonF.setSelected(true);
                    borderButtonF.setSelected(false);
                    shadowButtonF.setSelected(false);
                    // Runs after the target change so the mask and none swatch reflect the face's
                    // enabled flag.
                    refreshControls();
                }
            });
            borderButton.setSelected(false);
            borderButton.setClickable(true);
            // Same sequence for the border: target 1, then the border colour and opacity go into
            // the bars and the border button is marked.
            borderButton.setOnClickListener(new android.view.View.OnClickListener() {
            	final View borderButtonF = borderButton;
            	final View faceButtonF = faceButton;
            	final View shadowButtonF = shadowButton;
            	@Override
            	public final void onClick(View view1)
                {
                    // Set before the bars move so their listeners send border colours only.
                    colorTarget = 1;
                    int i = style.borderColor;
                    float f = style.borderOpacity;
                    float af[] = new float[3];
                    Color.colorToHSV(i, af);
                    ColorControl.HUE.getSeekBar().setProgress((int)af[0]);
                    float af1[] = new float[3];
                    Color.colorToHSV(i, af1);
                    int j;
                    if (af1[1] < 0.999F && af1[2] > 0.001F)
                    {
                        j = (int)((1.0F - af1[1]) * 120F + 120F);
                    }
                    else if (af1[2] < 0.999F)
                    {
                        j = (int)(af1[2] * 120F);
                    }
                    else
                    {
                        j = 120;
                    }
                    ColorControl.SATURATION_VALUE.getSeekBar().setProgress(j);
                    int k;
                    if (f < 0.0F)
                    {
                        k = 0;
                    }
                    else if (f > 1.0F)
                    {
                        k = 255;
                    }
                    else
                    {
                        k = Math.round(255F * f);
                    }
                    ColorControl.OPACITY.getSeekBar().setProgress(k);
                    applyColor(i, f);
                    faceButtonF.setSelected(false);
                    borderButtonF.setSelected(true);
                    shadowButtonF.setSelected(false);
                    refreshControls();
                }
            });
            shadowButton.setSelected(false);
            shadowButton.setClickable(true);
            // Same sequence for the shadow: target 2, with the shadow's stored colour and opacity.
            shadowButton.setOnClickListener(new android.view.View.OnClickListener() {
            	final View shadowButtonF = shadowButton;
            	final View faceButtonF = faceButton;
            	final View borderButtonF = borderButton;
            	@Override
            	public final void onClick(View view1)
                {
                    // Set before the bars move so their listeners send shadow colours only.
                    colorTarget = 2;
                    int i = style.shadowColor;
                    float f = style.shadowOpacity;
                    float af[] = new float[3];
                    Color.colorToHSV(i, af);
                    ColorControl.HUE.getSeekBar().setProgress((int)af[0]);
                    float af1[] = new float[3];
                    Color.colorToHSV(i, af1);
                    int j;
                    if (af1[1] < 0.999F && af1[2] > 0.001F)
                    {
                        j = (int)((1.0F - af1[1]) * 120F + 120F);
                    }
                    else if (af1[2] < 0.999F)
                    {
                        j = (int)(af1[2] * 120F);
                    }
                    else
                    {
                        j = 120;
                    }
                    ColorControl.SATURATION_VALUE.getSeekBar().setProgress(j);
                    int k;
                    if (f < 0.0F)
                    {
                        k = 0;
                    }
                    else if (f > 1.0F)
                    {
                        k = 255;
                    }
                    else
                    {
                        k = Math.round(255F * f);
                    }
                    ColorControl.OPACITY.getSeekBar().setProgress(k);
                    applyColor(i, f);
                    faceButtonF.setSelected(false);
                    borderButtonF.setSelected(false);
                    shadowButtonF.setSelected(true);
                    refreshControls();
                }
            });
            // Listeners are attached before the initial progress is set below, so that setup also
            // runs them and sends the loaded colour to the listener.
            ColorControl.HUE.getSeekBar().setOnSeekBarChangeListener(new HueSeekListener());
            ColorControl.SATURATION_VALUE.getSeekBar().setOnSeekBarChangeListener(new SaturationSeekListener());
            ColorControl.OPACITY.getSeekBar().setOnSeekBarChangeListener(new OpacitySeekListener());
            noneColorView = view.findViewById(R.id.text_edit_color_none);
            ColorClickListener colorclicklistener = new ColorClickListener();
            // Every ImageView child of the palette shares one click listener; children of other
            // types get none.
            ViewGroup viewgroup = (ViewGroup)view.findViewById(R.id.text_edit_color_palette);
            int k2 = viewgroup.getChildCount();
            for (int l = 0; l < k2; l++)
            {
                View view1 = viewgroup.getChildAt(l);
                if (view1 instanceof ImageView)
                {
                    view1.setOnClickListener(colorclicklistener);
                }
            }

            // Shared hue state starts from the face colour, whichever target is current.
            int i1 = style.fontColor;
            AtomicInteger ai = hueColor;
            boolean flag;
            if ((i1 & 0xffffff) % 65793 == 0)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }
            // Grey shades carry no hue, so the hue base falls back to red
            if (flag)
            {
                ai.set(0xffff0000);
            }
            else
            {
                ai.set(i1);
            }
            // Current colour also starts from the face colour; the target-specific setup below
            // overwrites it through applyColor.
            currentColor.set(i1);
            // Opacity is read from the current target's stored value.
            if (colorTarget == 0)
            {
                opacity.set(Float.valueOf(style.faceOpacity));
            }
            else if (colorTarget == 1)
            {
                opacity.set(Float.valueOf(style.borderOpacity));
            }
            else if (colorTarget == 2)
            {
                opacity.set(Float.valueOf(style.shadowOpacity));
            }
            // Hue bar background has one stop per degree, 360 in all, matching the bar's maximum
            // so each position sits over its own hue.
            int ai1[] = new int[360];
            for (int j1 = 0; j1 < 360; j1++)
            {
                ai1[j1] = Color.HSVToColor(new float[] {
                    j1, 1.0F, 1.0F
                });
            }

            GradientDrawable gradientdrawable = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, ai1);
            ColorControl.HUE.getGradientView().setBackground(gradientdrawable);
            // Initial saturation and opacity gradients use the face colour.
            TextEditDialogFragment.updateSaturationBar(i1);
            TextEditDialogFragment.updateOpacityBar(i1);
            // Loads the current target's colour and opacity with the same steps as the target
            // buttons. Because the listeners are already attached, this also sends the stored
            // colour back through applyColor.
            if (colorTarget == 0)
            {
                int k1 = style.fontColor;
                float f = style.faceOpacity;
                float af[] = new float[3];
                Color.colorToHSV(k1, af);
                ColorControl.HUE.getSeekBar().setProgress((int)af[0]);
                float af1[] = new float[3];
                Color.colorToHSV(k1, af1);
                int l1;
                if (af1[1] < 0.999F && af1[2] > 0.001F)
                {
                    l1 = (int)((1.0F - af1[1]) * 120F + 120F);
                }
                else if (af1[2] < 0.999F)
                {
                    l1 = (int)(af1[2] * 120F);
                }
                else
                {
                    l1 = 120;
                }
                ColorControl.SATURATION_VALUE.getSeekBar().setProgress(l1);
                int i2;
                if (f < 0.0F)
                {
                    i2 = 0;
                }
                else if (f > 1.0F)
                {
                    i2 = 255;
                }
                else
                {
                    i2 = Math.round(255F * f);
                }
                ColorControl.OPACITY.getSeekBar().setProgress(i2);
                applyColor(k1, f);
            }
            else if (colorTarget == 1)
            {
                int j2 = style.borderColor;
                float f1 = style.borderOpacity;
                float af2[] = new float[3];
                Color.colorToHSV(j2, af2);
                ColorControl.HUE.getSeekBar().setProgress((int)af2[0]);
                float af3[] = new float[3];
                Color.colorToHSV(j2, af3);
                int j3;
                if (af3[1] < 0.999F && af3[2] > 0.001F)
                {
                    j3 = (int)((1.0F - af3[1]) * 120F + 120F);
                }
                else if (af3[2] < 0.999F)
                {
                    j3 = (int)(af3[2] * 120F);
                }
                else
                {
                    j3 = 120;
                }
                ColorControl.SATURATION_VALUE.getSeekBar().setProgress(j3);
                int k3;
                if (f1 < 0.0F)
                {
                    k3 = 0;
                }
                else if (f1 > 1.0F)
                {
                    k3 = 255;
                }
                else
                {
                    k3 = Math.round(255F * f1);
                }
                ColorControl.OPACITY.getSeekBar().setProgress(k3);
                applyColor(j2, f1);
            }
            else if (colorTarget == 2)
            {
                int l2 = style.shadowColor;
                float f2 = style.shadowOpacity;
                float af4[] = new float[3];
                Color.colorToHSV(l2, af4);
                ColorControl.HUE.getSeekBar().setProgress((int)af4[0]);
                float af5[] = new float[3];
                Color.colorToHSV(l2, af5);
                int l3;
                if (af5[1] < 0.999F && af5[2] > 0.001F)
                {
                    l3 = (int)((1.0F - af5[1]) * 120F + 120F);
                }
                else if (af5[2] < 0.999F)
                {
                    l3 = (int)(af5[2] * 120F);
                }
                else
                {
                    l3 = 120;
                }
                ColorControl.SATURATION_VALUE.getSeekBar().setProgress(l3);
                int i4;
                if (f2 < 0.0F)
                {
                    i4 = 0;
                }
                else if (f2 > 1.0F)
                {
                    i4 = 255;
                }
                else
                {
                    i4 = Math.round(255F * f2);
                }
                ColorControl.OPACITY.getSeekBar().setProgress(i4);
                applyColor(l2, f2);
            }
            return view;
        }
    }


    private final class TypefaceSelectedListener
        implements AdapterView.OnItemSelectedListener
    {
    	/**
    	 * Picks the font to apply. A font without a typeface, or whose file is missing and whose
    	 * path is not the "__DEFAULT__" marker, is replaced by FontManager.defaultFont while the
    	 * spinner still shows the chosen row.
    	 */
    	@Override
    	public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
        {
            FontInfo fontinfo = (FontInfo)adapterview.getItemAtPosition(i);
            if (fontinfo.typeface == null || !(new File(fontinfo.fontPath)).exists() && !"__DEFAULT__".equals(fontinfo.fontPath))
            {
                // Fallback branch leaves selectedFont set, so a pending download can still select
                // its font when it finishes.
                FontInfo fontinfo1 = FontManager.defaultFont();
                if (listener != null)
                {
                    listener.setFont(fontinfo1.typeface, fontinfo1.displayName, fontinfo1.fontPath);
                }
            } else
            {
                if (listener != null)
                {
                    listener.setFont(fontinfo.typeface, fontinfo.displayName, fontinfo.fontPath);
                }
                // A ready font clears the pending auto-selection, so a download finishing later
                // will not override this choice.
                selectedFont = null;
            }
        }

        @Override
        public final void onNothingSelected(AdapterView adapterview)
        {
        }

        private TypefaceSelectedListener()
        {
        }

    }
    /**
     * Spinner adapter whose rows show either a ready font in its own typeface or a preview image
     * with download, cancel and progress controls.
     */
    private final class FontListAdapter extends BaseAdapter {
        /**
         * A separate list built from the registry's fonts at construction. The FontInfo objects
         * are shared, so download state set on them is seen everywhere they are used.
         */
        ArrayList<FontInfo> items;

        @Override
        public final int getCount()
        {
            return items.size();
        }

        @Override
        public final Object getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public final long getItemId(final int position)
        {
            return (long)position;
        }
        @Override
        public final View getView(final int i, View view, ViewGroup viewgroup)
        {
            // A new row view is inflated on every call and the recycled view is ignored, so each
            // call binds fresh views.
            final View itemView = App.getLayoutInflater().inflate(R.layout.view_material_text_item, null);
            final TextView itemText = (TextView)itemView.findViewById(R.id.material_text_item_text);
            final ProgressBar progressBar = (ProgressBar)itemView.findViewById(R.id.progress_bar_download);
            final ImageView downloadImage = (ImageView)itemView.findViewById(R.id.font_download_image);
            final ImageView cancelImage = (ImageView)itemView.findViewById(R.id.font_cancel_image);
            final ImageView fontImage = (ImageView)itemView.findViewById(R.id.font_image);
            final ImageView newImage = (ImageView)itemView.findViewById(R.id.font_new_image);
            final FontInfo fontInfo = (FontInfo)items.get(i);
            itemText.setText(fontInfo.displayName);
            
            // A font counts as ready when it has a typeface and either its file exists or it has
            // no preview image; ready rows show the name in that typeface with every download
            // control hidden.
            if (fontInfo.typeface != null && ((new File(fontInfo.fontPath)).exists() || fontInfo.previewResId == 0)) {
            	
            	itemText.setTypeface(fontInfo.typeface);
                itemText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                downloadImage.setVisibility(View.INVISIBLE);
                cancelImage.setVisibility(View.INVISIBLE);
                fontImage.setVisibility(View.INVISIBLE);
                newImage.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Not-ready rows show the font's preview image in place of the name.
                itemText.setTypeface(Typeface.defaultFromStyle(0));
                itemText.setVisibility(View.INVISIBLE);
                fontImage.setVisibility(View.VISIBLE);
                fontImage.setImageDrawable(App.getAppResources().getDrawable(fontInfo.previewResId));
                progressBar.setProgress(0);
                boolean flag;
                // A non-null renderer means a download is running, so the row shows progress and a
                // cancel icon; otherwise it shows the download icon.
                if (fontInfo.renderer != null)
                {
                    flag = true;
                }
                else
                {
                    flag = false;
                }
                if (flag)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    cancelImage.setVisibility(View.VISIBLE);
                    downloadImage.setVisibility(View.INVISIBLE);
                    if (fontInfo.extra != null)
                    {
                        int j2;
                        if (fontInfo.extra.progress != null)
                        {
                            // Percentage uses long arithmetic: 300 of 1200 gives 30000 / 1200 =
                            // 25.
                            j2 = (int)(100L * fontInfo.extra.progress.numerator / fontInfo.extra.progress.denominator);
                        }
                        else
                        {
                            j2 = 0;
                        }
                        progressBar.setProgress(j2);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                    }
                } else
                {
                    progressBar.setVisibility(View.INVISIBLE);
                    cancelImage.setVisibility(View.INVISIBLE);
                    downloadImage.setVisibility(View.VISIBLE);
                }
                // New badge follows the font's isNew flag, cleared on first touch below.
                if (fontInfo.isNew)
                {
                    newImage.setVisibility(View.VISIBLE);
                } else
                {
                    newImage.setVisibility(View.INVISIBLE);
                }
            }
            
            final View itemViewFinal = itemView;
            
            // Handles download taps on rows of fonts that are not ready and consumes those
            // touches. Touches on ready fonts return false, so the spinner handles selection as
            // usual.
            itemView.setOnTouchListener(new android.view.View.OnTouchListener() {

                @Override
                public final boolean onTouch(View view1, MotionEvent motionevent)
                {
                    boolean flag = true;
                    Log.d(logTag, (new StringBuilder("v==view : ")).append(view1 == itemViewFinal).toString());
                    // Records the touched row so later visibility changes go to the row the user
                    // sees.
                    if (fontInfo.previewView != view1)
                    {
                        fontInfo.previewView = view1;
                    }
                    // This readiness test treats the "__DEFAULT__" path as ready, where getView's
                    // test uses the preview image instead.
                    if (fontInfo.typeface != null && (fontInfo.fontPath.equals("__DEFAULT__") || (new File(fontInfo.fontPath)).exists()))
                    {
                        flag = false;
                    } else
                    
                    if (motionevent.getAction() == 1)
                    {
                        // First tap clears the badge and saves a per-fontId flag through
                        // PrefsHelper, under the key prefix shown, so the badge stays cleared.
                        if (fontInfo.isNew)
                        {
                            newImage.setVisibility(View.INVISIBLE);
                            fontInfo.isNew = false;
                            PrefsHelper.saveBoolean((new StringBuilder("Is_Browsed_Sticker_")).append(fontInfo.fontId).toString(), Boolean.valueOf(true), App.getContext());
                        }
                        
                        final View mView = fontInfo.previewView;
                        mView.findViewById(R.id.material_text_item_text);
                        final ProgressBar mProgressBar = (ProgressBar)mView.findViewById(R.id.progress_bar_download);
                        final ImageView mDownloadImage = (ImageView)mView.findViewById(R.id.font_download_image);
                        final ImageView mCancelImage = (ImageView)mView.findViewById(R.id.font_cancel_image);
                        mView.findViewById(R.id.font_image);
                        
                        boolean flag1;
                        // Tap toggles the download: a running one is cancelled, otherwise a new
                        // one starts.
                        if (fontInfo.renderer != null)
                        {
                            flag1 = true;
                        }
                        else
                        {
                            flag1 = false;
                        }
                        if (flag1)
                        {
                            // Both the task and its extra are cancelled and nulled, so getView and
                            // the next tap see the font as idle.
                            if (fontInfo.renderer != null)
                            {
                                fontInfo.renderer.cancel();
                                fontInfo.renderer = null;
                            }
                            if (fontInfo.extra != null)
                            {
                                fontInfo.extra.cancel();
                                fontInfo.extra = null;
                            }
                            mDownloadImage.setVisibility(View.VISIBLE);
                            mCancelImage.setVisibility(View.INVISIBLE);
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                        	
                        	final View previewView = fontInfo.previewView;
                            previewView.findViewById(R.id.material_text_item_text);
                            final ProgressBar progressBar = (ProgressBar)previewView.findViewById(R.id.progress_bar_download);
                            final ImageView downloadImage = (ImageView)previewView.findViewById(R.id.font_download_image);
                            final ImageView cancelImage = (ImageView)previewView.findViewById(R.id.font_cancel_image);
                            previewView.findViewById(R.id.font_image);
                            // Switches the row to the in-progress look on the UI thread.
                            App.runOnUiThread(new Runnable() {
                            	@Override
                            	public void run()
                            	{
                                    downloadImage.setVisibility(View.INVISIBLE);
                                    cancelImage.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.VISIBLE);
                            	}
                            });
                            ArrayList<String> arraylist = new ArrayList<String>();
                            arraylist.add(fontInfo.fontId);
                            // selectedFont marks this font for auto-selection; starting another
                            // download replaces it, so only the latest one selects itself.
                            fontInfo.ready = true;
                            selectedFont = fontInfo;
                            ApiClient apiClient = ApiClient.getInstance();
                            // The task is stored in renderer before submit runs, so the row reads
                            // as downloading from the moment the request is queued.
                            apiClient.submit(fontInfo.renderer = new FontRequestTask(apiClient, arraylist, new FontRequestTask.FontRequestListener() {
                                @Override
                                public final void onFontDownloadFinish(final boolean success)
                                {
                                    // Result is handled on the UI thread; in every outcome the
                                    // task and extra are cleared and the cancel and progress views
                                    // hidden.
                                    App.runOnUiThread(new Runnable() {

                                        @Override
                                        public final void run()
                                        {
                                            fontInfo.renderer = null;
                                            fontInfo.extra = null;
                                            cancelImage.setVisibility(View.INVISIBLE);
                                            progressBar.setVisibility(View.INVISIBLE);
                                            // On failure the download icon returns so the user can
                                            // tap again.
                                            if (!success)
                                            {
                                                downloadImage.setVisibility(View.VISIBLE);
                                                return;
                                            }
                                            // Selects the row only if it is still the latest
                                            // requested font. The selection then reaches
                                            // TypefaceSelectedListener, which applies the font if
                                            // its file now exists.
                                            if (selectedFont == fontInfo)
                                            {
                                                typefaceSpinner.setSelection(i);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public final void onFontDownloadUpdate(final long downloaded, final long total)
                                {
                                    App.runOnUiThread(new Runnable() {

                                        @Override
                                        public final void run()
                                        {
                                            // Guards against an unknown or zero total; for
                                            // example, 512 of 2048 gives 25.
                                            progressBar.setProgress(total > 0 ? (int)(100L * downloaded / total) : 0);
                                        }  
                                    });
                                    
                                }
                            }));
                        }
                    }
                    return flag;
                }
            });
            
            Log.d(logTag, "font get position = " + i);
            // Points the font at this newest row view so later updates reach what is on screen.
            fontInfo.previewView = itemView;
            return itemView;
        }

        
        public FontListAdapter()
        {
            items = new ArrayList<FontInfo>();
            ArrayList<FontInfo> arraylist1 = FontManager.FontRegistry.getFonts();
            items.addAll(arraylist1);
        }
    }


    private final class FontPage extends TitlePage
    {

        @Override
        final View createContent(View view)
        {
            // Binds every TextControl to this page's views; all later font-page handlers depend on
            // these bindings.
            TextControl atextcontrol[] = TextControl.values();
            int i = atextcontrol.length;
            for (int j = 0; j < i; j++)
            {
                TextControl textcontrol = atextcontrol[j];
                textcontrol.view = view.findViewById(((TextControl) (textcontrol)).viewId);
            }

            // Kept in a field so a finished download can change the selection.
            typefaceSpinner = (CustomSpinner)TextControl.TYPEFACE.getView();
            typefaceSpinner.setAdapter(new FontListAdapter());
            typefaceSpinner.setOnItemSelectedListener(new TypefaceSelectedListener());
            TextControl.BOLD.getView().setOnClickListener(new BoldClickListener());
            TextControl.ITALIC.getView().setOnClickListener(new ItalicClickListener());
            TextControl.TEXT_ALIGN_LEFT.getView().setOnClickListener(new LeftAlignClickListener());
            TextControl.TEXT_ALIGN_MIDDLE.getView().setOnClickListener(new MiddleAlignClickListener());
            TextControl.TEXT_ALIGN_RIGHT.getView().setOnClickListener(new RightAlignClickListener());
            // Both screen-centre buttons share one listener class, told apart by the control
            // passed in.
            TextControl.SCREEN_ALIGN_CENTER_HORIZONTAL.getView().setOnClickListener(new CenterAlignClickListener(TextControl.SCREEN_ALIGN_CENTER_HORIZONTAL));
            TextControl.SCREEN_ALIGN_CENTER_VERTICAL.getView().setOnClickListener(new CenterAlignClickListener(TextControl.SCREEN_ALIGN_CENTER_VERTICAL));
            // A second adapter is built only to search its list: the first font whose path equals
            // the clip's path exactly is selected, and with no match the spinner keeps its default
            // row.
            String s = style.fontPath;
            if (s != null)
            {
                FontListAdapter fontlistadapter = new FontListAdapter();
                int l = -1;
                for (int idx = 0; idx < fontlistadapter.items.size(); idx++)
                {
                    if (fontlistadapter.items.get(idx).fontPath.contentEquals(s))
                    {
                        l = idx;
                        break;
                    }
                }
                if (l >= 0)
                {
                    ((Spinner)TextControl.TYPEFACE.getView()).setSelection(l);
                }
            }
            boolean flag;
            boolean flag1;
            // Bit 1 is bold and bit 2 italic, the same bits the bold and italic handlers toggle;
            // for example, fontStyle 3 marks both.
            if ((style.fontStyle & 1) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }
            if ((style.fontStyle & 2) == 2)
            {
                flag1 = true;
            }
            else
            {
                flag1 = false;
            }
            TextControl.BOLD.getView().setSelected(flag);
            TextControl.ITALIC.getView().setSelected(flag1);
            // Alignment codes: 1 right, 2 middle, and any other value left, matching what the
            // alignment handlers send.
            switch (style.textAlignment)
            {
                
                case 1:
                    TextControl.TEXT_ALIGN_LEFT.getView().setSelected(false);
                    TextControl.TEXT_ALIGN_MIDDLE.getView().setSelected(false);
                    TextControl.TEXT_ALIGN_RIGHT.getView().setSelected(true);
                    break;

                case 2:
                    TextControl.TEXT_ALIGN_LEFT.getView().setSelected(false);
                    TextControl.TEXT_ALIGN_MIDDLE.getView().setSelected(true);
                    TextControl.TEXT_ALIGN_RIGHT.getView().setSelected(false);
                    break;

                default:
                    TextControl.TEXT_ALIGN_LEFT.getView().setSelected(true);
                    TextControl.TEXT_ALIGN_MIDDLE.getView().setSelected(false);
                    TextControl.TEXT_ALIGN_RIGHT.getView().setSelected(false);
                    break;
            }
            return view;
        }

        FontPage()
        {
            super(R.layout.view_title_edit_font, R.string.text_edit_dialog_font_label);
        }
    }


    private final class CenterAlignClickListener
        implements android.view.View.OnClickListener
    {

    	private TextControl mTextControl;
    	
        /**
         * One-shot centring actions: the clip's horizontal or vertical position is centred and no
         * button keeps a selected state.
         */
        @Override
        public final void onClick(View view)
        {
            switch (mTextControl)
            {
                case SCREEN_ALIGN_CENTER_HORIZONTAL:
                    if (listener != null)
                    {
                        listener.centerHorizontal();
                    }
                    break;
                case SCREEN_ALIGN_CENTER_VERTICAL:
                    if (listener != null)
                    {
                        listener.centerVertical();
                    }
                    break;
                default:
                    break;
            }
        }
        
        private CenterAlignClickListener(TextControl textcontrol)
        {
           mTextControl = textcontrol;
        }

    }


    private final class RightAlignClickListener
        implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
        	// Clears all three alignment buttons, then marks right, so exactly one is selected.
        	TextControl.TEXT_ALIGN_LEFT.getView().setSelected(false);
            TextControl.TEXT_ALIGN_MIDDLE.getView().setSelected(false);
            TextControl.TEXT_ALIGN_RIGHT.getView().setSelected(false);
            TextControl.TEXT_ALIGN_RIGHT.getView().setSelected(true);
            
            int i;
        	// A null clip is compared as alignment 0.
        	if (style != null)
            {
                i = style.textAlignment;
            }
            else
            {
                i = 0;
            }
        	
            // Sends right (1) only when the stored alignment differs, so repeated taps make no
            // calls.
            if (1 != i && listener != null)
            {
                listener.setAlignment(1);
            }
        }
        
    }


    private final class MiddleAlignClickListener
        implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
        	// Clears all three alignment buttons, then marks middle.
        	TextControl.TEXT_ALIGN_LEFT.getView().setSelected(false);
            TextControl.TEXT_ALIGN_MIDDLE.getView().setSelected(false);
            TextControl.TEXT_ALIGN_RIGHT.getView().setSelected(false);
            TextControl.TEXT_ALIGN_MIDDLE.getView().setSelected(true);
            
            int i;
        	if (style != null)
            {
                i = style.textAlignment;
            }
            else
            {
                i = 0;
            }
        	
            // Sends middle (2) only when the stored alignment differs.
            if (2 != i && listener != null)
            {
                listener.setAlignment(2);
            }
        }
        
    }


    private final class LeftAlignClickListener
        implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
        	// Clears all three alignment buttons, then marks left.
        	TextControl.TEXT_ALIGN_LEFT.getView().setSelected(false);
            TextControl.TEXT_ALIGN_MIDDLE.getView().setSelected(false);
            TextControl.TEXT_ALIGN_RIGHT.getView().setSelected(false);
            TextControl.TEXT_ALIGN_LEFT.getView().setSelected(true);
            
            int i;
        	if (style != null)
            {
                i = style.textAlignment;
            }
            else
            {
                i = 0;
            }
        	
            // Sends left (0) only when the stored alignment differs.
            if (0 != i && listener != null)
            {
                listener.setAlignment(0);
            }
        }
        
    }


    private final class ItalicClickListener
        implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
        	
        	// Toggles the italic button first; the new selected state then decides the style bits.
        	boolean italicSelected = !TextControl.ITALIC.getView().isSelected();
        	TextControl.ITALIC.getView().setSelected(italicSelected);
            int i;
            int j;
            if (style != null)
            {
                i = style.fontStyle;
            }
            else
            {
                i = 0;
            }
            j = i;
            // Starts from the clip's fontStyle and sets or clears bit 2 (& -3 keeps every other
            // bit); for example, 3 with italic off gives 1. The style is sent only if it changed.
            if (TextControl.ITALIC.getView().isSelected())
            {
                j = i | 2;
            } else
            {
                j &= -3;
            }
            if (j != i && listener != null)
            {
                listener.setStyle(j);
            }
        
        }

    }


    private final class BoldClickListener
        implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
        	// Toggles the bold button first; the new selected state then decides the style bits.
        	boolean boldSelected = !TextControl.BOLD.getView().isSelected();
        	TextControl.BOLD.getView().setSelected(boldSelected);
        	
            int i;
            int j;
            if (style != null)
            {
                i = style.fontStyle;
            }
            else
            {
                i = 0;
            }
            j = i;
            // Starts from the clip's fontStyle and sets or clears bit 1 (& -2 keeps every other
            // bit); for example, 3 with bold off gives 2. The style is sent only if it changed.
            if (TextControl.BOLD.getView().isSelected())
            {
                j = i | 1;
            } else
            {
                j &= -2;
            }
            if (j != i && listener != null)
            {
                listener.setStyle(j);
            }
        }

    }


    /**
     * Binds the font page's controls by view id. Each constant is shared, so its view is valid
     * only between FontPage.createContent and onDestroyView.
     */
    private enum TextControl
    {

        TYPEFACE(R.id.text_edit_dialog_typeface_pick), BOLD(R.id.checkbox_bold), ITALIC(R.id.checkbox_italic), TEXT_ALIGN_LEFT(R.id.text_align_left), TEXT_ALIGN_MIDDLE(R.id.text_align_middle), TEXT_ALIGN_RIGHT(R.id.text_align_right), SCREEN_ALIGN_CENTER_HORIZONTAL(R.id.imagebutton_align_center_horizontal), SCREEN_ALIGN_CENTER_VERTICAL(R.id.imagebutton_align_center_vertical);
        private int viewId;
        private View view;

        private TextControl(int viewid)
        {
            viewId = viewid;
        }

        public View getView()
        {
            return this.view;
        }
    }

    /**
     * Host hooks: onDismissed is called from onDismiss before the base class, and onTouched gets
     * every touch on the dialog's root view and returns whether it was consumed.
     */
    public static abstract interface TextEditCallback
    {

        public abstract void onDismissed();

        public abstract boolean onTouched(MotionEvent motionevent);
    }

}
