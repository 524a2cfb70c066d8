/*
 * Builds an editor panel where the user tunes the brightness, contrast and saturation of the
 * host's clip and picks one colour preset for it, with a preview after each change. When the view
 * is created, it takes the clip from the host and puts its own colour-adjust effect on that clip.
 * It then wires three sliders to that effect's parameters and sets up a movie position seek bar
 * and a horizontal preset list. Slider moves write straight into the effect parameters and call
 * onAdjustChanged. Picking a preset removes the clip's effects described as Fx, adds the chosen
 * one and reseeks the clip. All edits land on the host's clip object, and the Apply menu item
 * hands it back through setClip.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;
import com.torletro.cesar.param.Param;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.a.FixedPresetEffect;
import com.pribelio.videoslideshow.musicvideomaker.libraries.a.PresetEffect;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.BaseEditorFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.ProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.SeekBarProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ProgressSeekListener;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.PresetAdapter;
import com.pribelio.videoslideshow.musicvideomaker.timeline.GlEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.MarkedSeekBar;

import java.util.ArrayList;

/**
 * The host is set in onAttach, which the fragment lifecycle runs before onViewCreated, so every
 * host call during view setup finds it set.
 */
public class ColorAdjustPanel extends BaseEditorFragment {
    TextView moviePositionText;
    /**
     * Clip taken from the host in onViewCreated; presets and sliders change this object directly,
     * and Apply passes the same object to setClip.
     */
    VideoClip project;
    /**
     * Cast from the inherited listener in onAttach and set back to null in onDetach.
     */
    ColorAdjustHost host;
    /**
     * Colour-adjust effect that onViewCreated installs on the clip as colorAdjust; the three
     * sliders edit its parameters. When the clip already has an adjust, this effect is replaced by
     * the copy() of that one, so the sliders start at the clip's current settings.
     */
    private GlEffect defaultAdjust = new GlEffect(GlfxManager.getEffect("private_", "ColorAdj"));
    private GlEffect currentAdjust;
    private ProgressSeekListener seekBarListener;
    private TextView movieDurationText;
    private SeekBar movieSeekBar;
    /**
     * Built in onViewCreated, so getProgressListener returns null until the view exists.
     */
    private SeekBarProgressListener previewController;

    @Override
    protected final int getLayoutRes() {
        return R.layout.fragment_editor_color_adjust_panel;
    }

    @Override
    protected final int getPanelTitleRes() {
        return R.string.panel_ca_toolbar_title;
    }

    @Override
    protected final Class<? extends PanelHost> getListenerClass() {
        return ColorAdjustHost.class;
    }

    @Override
    protected final ProgressListener getProgressListener() {
        return previewController;
    }

    /**
     * Wraps the named GLFX effect with its localized title and preview drawable; the last argument
     * is the version number handed to PresetEffect.
     */
    private static PresetEffect createPreset(String rootName, String effectName, int presetName, int previewResId, int expireColorVersion) {
        PresetEffect preset = new PresetEffect(GlfxManager.getEffect(rootName, effectName), App.getResString(presetName), previewResId, expireColorVersion);
        return preset;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Takes the host's clip and drops its transitions before any preview is drawn.
        project = host.getClip();
        project.clearTransitions();
        currentAdjust = project.colorAdjust;
        // With no existing adjust, a fresh ColorAdj effect is made; otherwise the panel's own
        // effect takes a copy of the existing one.
        if (currentAdjust == null) {
            currentAdjust = new GlEffect(GlfxManager.getEffect("private_", "ColorAdj"));
        } else {
            defaultAdjust.effect = currentAdjust.effect.copy();
        }
        // From here the clip renders with defaultAdjust, so slider edits show in the preview with
        // no further wiring.
        project.colorAdjust = defaultAdjust;

        host.prepareEditor();

        // Asks the host to show the clip again now that its colour adjust has been swapped.
        host.seekClip(project, -1);

        // init adjust slider
        new AdjustSlider(
                rootView.findViewById(R.id.colorAdjustPanelBrightnessTitle),
                rootView.findViewById(R.id.colorAdjustPanelBrightnessIcon),
                (MarkedSeekBar) rootView.findViewById(R.id.colorAdjustPanelBrightnessSeekBar),
                (TextView) rootView.findViewById(R.id.colorAdjustPanelBrightnessValue),
                defaultAdjust.effect.getParam("IDS_Co_Param_Brightness_Name")
        );
        // Like the brightness slider above, each AdjustSlider is kept in no field; it stays
        // reachable through the listeners it registers on its seek bar and icon.
        new AdjustSlider(
                rootView.findViewById(R.id.colorAdjustPanelContrastTitle),
                rootView.findViewById(R.id.colorAdjustPanelContrastIcon),
                (MarkedSeekBar) rootView.findViewById(R.id.colorAdjustPanelContrastSeekBar),
                (TextView) rootView.findViewById(R.id.colorAdjustPanelContrastValue),
                defaultAdjust.effect.getParam("IDS_Co_Param_Contrast_Name")
        );
        new AdjustSlider(
                rootView.findViewById(R.id.colorAdjustPanelSaturationTitle),
                rootView.findViewById(R.id.colorAdjustPanelSaturationIcon),
                (MarkedSeekBar) rootView.findViewById(R.id.colorAdjustPanelSaturationSeekBar),
                (TextView) rootView.findViewById(R.id.colorAdjustPanelSaturationValue),
                defaultAdjust.effect.getParam("IDS_Co_Param_Saturation_Name")
        );

        movieSeekBar = (SeekBar) rootView.findViewById(R.id.colorAdjustPanelMovieSeekBar);
        moviePositionText = (TextView) rootView.findViewById(R.id.colorAdjustPanelMoviePosition);
        movieDurationText = (TextView) rootView.findViewById(R.id.colorAdjustPanelMovieDuration);
        // The movie bar counts in units of 1/1000 of the host's position and duration values. For
        // example, a duration of 65000 gives a max of 65 and a position of 12345 gives progress
        // 12, because the int casts drop the remainder.
        long position = host.getCurrentPosition();
        long duration = host.getDuration();
        movieSeekBar.setMax((int) (duration / 1000));
        movieSeekBar.setProgress((int) (position / 1000));
        moviePositionText.setText(formatSeconds(position));
        movieDurationText.setText(formatSeconds(duration));

        // The host-facing progress controller and the user-facing seek listener both act on the
        // same movie bar.
        previewController = new SeekBarProgressListener(movieSeekBar);
        // Keeps the position label in step with dragging, using the progressTime that
        // ProgressSeekListener works out.
        seekBarListener = new ProgressSeekListener(host, duration) {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                moviePositionText.setText(formatSeconds(progressTime));
            }
        };
        movieSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // The Original entry is fixed, so choosing it only strips effects and adds none.
        PresetEffect noEffectPreset = new FixedPresetEffect(GlfxManager.getEffect("private_", "Default"), App.getResString(R.string.ColorPreset_Original));


        // Order matters: the list shows presets in this order, and index 0, the Original entry, is
        // the default selection. A badge search result of 0 also means no badge.
        PresetEffect[] effects = new PresetEffect[]{
                noEffectPreset,
                createPreset("Fx", "ColorPreset_Artistic_Orchid", R.string.ColorPreset_Artistic_Orchid, R.drawable.colorpreset_artistic_orchid, 1),
                createPreset("Fx", "ColorPreset_Artistic_Newage", R.string.ColorPreset_Artistic_Newage, R.drawable.colorpreset_artistic_newage, 1),
                createPreset("Fx", "ColorPreset_Artistic_Crescent", R.string.ColorPreset_Artistic_Crescent, R.drawable.colorpreset_artistic_crescent, 1),
                createPreset("Fx", "ColorPreset_Artistic_Gloom", R.string.ColorPreset_Artistic_Gloom, R.drawable.colorpreset_artistic_gloom, 1),
                createPreset("Fx", "ColorPreset_Artistic_Hippie", R.string.ColorPreset_Artistic_Hippie, R.drawable.colorpreset_artistic_hippie, 1),
                createPreset("Fx", "ColorPreset_Artistic_Coffee", R.string.ColorPreset_Artistic_Coffee, R.drawable.colorpreset_artistic_coffee, 1),
                createPreset("Fx", "ColorPreset_Artistic_Nostalgia", R.string.ColorPreset_Artistic_Nostalgia, R.drawable.colorpreset_artistic_nostalgia, 2),
                createPreset("Fx", "ColorPreset_Artistic_Modern", R.string.ColorPreset_Artistic_Modern, R.drawable.colorpreset_artistic_modern, 2),
                createPreset("Fx", "ColorPreset_Artistic_Matrix", R.string.ColorPreset_Artistic_Matrix, R.drawable.colorpreset_artistic_matrix, 2),

                createPreset("Fx", "ColorPreset_Portrait_Candy", R.string.ColorPreset_Portrait_Candy, R.drawable.colorpreset_portrait_candy, 1),
                createPreset("Fx", "ColorPreset_Portrait_Aesthetic", R.string.ColorPreset_Portrait_Aesthetic, R.drawable.colorpreset_portrait_aesthetic, 1),
                createPreset("Fx", "ColorPreset_Portrait_Gentle", R.string.ColorPreset_Portrait_Gentle, R.drawable.colorpreset_portrait_gentle, 1),
                createPreset("Fx", "ColorPreset_Portrait_Cool", R.string.ColorPreset_Portrait_Cool, R.drawable.colorpreset_portrait_cool, 1),
                createPreset("Fx", "ColorPreset_Portrait_Retro", R.string.ColorPreset_Portrait_Retro, R.drawable.colorpreset_portrait_retro, 1),
                createPreset("Fx", "ColorPreset_Portrait_Forest", R.string.ColorPreset_Portrait_Forest, R.drawable.colorpreset_portrait_forest, 1),
                createPreset("Fx", "ColorPreset_Portrait_Fresh", R.string.ColorPreset_Portrait_Fresh, R.drawable.colorpreset_portrait_fresh, 2),
                createPreset("Fx", "ColorPreset_Portrait_Elegant", R.string.ColorPreset_Portrait_Elegant, R.drawable.colorpreset_portrait_elegant, 2),
                createPreset("Fx", "ColorPreset_Portrait_Softlight", R.string.ColorPreset_Portrait_Softlight, R.drawable.colorpreset_portrait_softlight, 2),
                createPreset("Fx", "ColorPreset_Portrait_Vintage", R.string.ColorPreset_Portrait_Vintage, R.drawable.colorpreset_portrait_vintage, 2),

                createPreset("Fx", "ColorPreset_Scenery_Film", R.string.ColorPreset_Scenery_Film, R.drawable.colorpreset_scenery_film, 1),
                createPreset("Fx", "ColorPreset_Scenery_London", R.string.ColorPreset_Scenery_London, R.drawable.colorpreset_scenery_london, 1),
                createPreset("Fx", "ColorPreset_Scenery_Spring", R.string.ColorPreset_Scenery_Spring, R.drawable.colorpreset_scenery_spring, 1),
                createPreset("Fx", "ColorPreset_Scenery_Autumn", R.string.ColorPreset_Scenery_Autumn, R.drawable.colorpreset_scenery_autumn, 1),
                createPreset("Fx", "ColorPreset_Scenery_Zephyr", R.string.ColorPreset_Scenery_Zephyr, R.drawable.colorpreset_scenery_zephyr, 1),
                createPreset("Fx", "ColorPreset_Scenery_Process", R.string.ColorPreset_Scenery_Process, R.drawable.colorpreset_scenery_process, 1),
                createPreset("Fx", "ColorPreset_Scenery_Tinted", R.string.ColorPreset_Scenery_Tinted, R.drawable.colorpreset_scenery_tinted, 2),
                createPreset("Fx", "ColorPreset_Scenery_Crystal", R.string.ColorPreset_Scenery_Crystal, R.drawable.colorpreset_scenery_crystal, 2),
                createPreset("Fx", "ColorPreset_Scenery_Verdant", R.string.ColorPreset_Scenery_Verdant, R.drawable.colorpreset_scenery_verdant, 2),
        };

        // Only the clip's first effect decides which preset is highlighted.
        GlEffect selectEffect = null;
        GlEffect[] lslEffects = project.getEffectsArray();
        if (lslEffects.length != 0)
            selectEffect = lslEffects[0];

        // find selected sample
        int selectedSampleIndex = 0;
        // With no effect, the Original entry at index 0 is highlighted; otherwise presets are
        // matched by resourceName, and the index stays -1 when none matches.
        if (selectEffect != null) {
            String effectName = selectEffect.effect.resourceName;
            selectedSampleIndex = -1;
            int effectLength = effects.length;
            for (int i = 0; i < effectLength && selectedSampleIndex == -1; i++)
                if (effectName.equals(effects[i].getEffect().resourceName))
                    selectedSampleIndex = i;
        }

        // init preset list
        RecyclerView presetList = (RecyclerView) rootView.findViewById(R.id.colorPresetLists);
        // Horizontal, not reversed, built on the application context.
        LinearLayoutManager layoutMgr = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

        PanelSeenState panelSeenState = new PanelSeenState();
        int newBadgeIndex;
        boolean haveNewBadge;
        // When the COLOR panel has something new, it is marked seen and the list scrolls to the
        // first preset whose colorTo equals the panel's current version; a match on Nostalgia, for
        // example, gives index 7. haveNewBadge is true for any result other than 0.
        if (panelSeenState.hasNew(PanelSeenState.PanelType.COLOR)) {
            panelSeenState.markSeen(PanelSeenState.PanelType.COLOR);
            newBadgeIndex = -1;
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].colorTo == PanelSeenState.PanelType.COLOR.currentVersion) {
                    newBadgeIndex = i;
                    break;
                }
            }
            haveNewBadge = newBadgeIndex != 0;
        } else {
            // Otherwise no badge is shown, and the list scrolls to the selected preset instead.
            haveNewBadge = false;
            newBadgeIndex = selectedSampleIndex;
        }

        // Runs for each preset tap and keeps the preview in step with the choice.
        PresetAdapter.PresetSelectionListener selectionListener = new PresetAdapter.PresetSelectionListener() {
            @Override
            public final void onPresetSelected(PresetEffect effect) {
                // Sets the inherited active flag, as slider moves also do.
                active = true;
                // one effect at most
                VideoClip clip = project;
                // Matching effects are gathered first and removed in a second loop, so
                // clip.effects is not changed while the for-each loop walks it.
                ArrayList<GlEffect> fxEffects = new ArrayList<>();
                for (GlEffect glEffect : clip.effects) {
                    if (glEffect.effect.description.equals("Fx")) {
                        fxEffects.add(glEffect);
                    }
                }
                for (GlEffect glEffect : fxEffects) {
                    clip.effects.remove(glEffect);
                }
                // Fixed presets add nothing, which leaves the clip with no Fx effect. Other
                // presets add a new GlEffect around a copy() of the preset's effect, so the preset
                // entry itself is not the instance placed on the clip.
                if (!effect.isFixed()) {
                    GlEffect glEffect = new GlEffect(effect.getEffect().copy());
                    project.effects.add(glEffect);
                }

                // Reseeks so the preview shows the new preset.
                host.seekClip(project, -1);
            }
        };
        // A selected index of -1 reaches the adapter unchanged.
        PresetAdapter presetAdapter = new PresetAdapter(effects, selectedSampleIndex, presetList, selectionListener, haveNewBadge);
        presetList.setLayoutManager(layoutMgr);
        presetList.setAdapter(presetAdapter);
        // No item animator, so selection changes rebind without animation.
        presetList.setItemAnimator(null);


        // The offset is half of the screen width minus the R.dimen.t70dp dimension, which centres
        // an item as wide as that dimension. For example, a 1080 px screen and a 210 px dimension
        // give an offset of 435.
        layoutMgr.scrollToPositionWithOffset(newBadgeIndex, (int) (DeviceUtils.getScreenWidth() - getContext().getResources().getDimension(R.dimen.t70dp))/2);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // listener is read only after super.onAttach has run; getListenerClass returns
        // ColorAdjustHost.class for it.
        host = (ColorAdjustHost) listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Only Apply is handled: it hands the edited clip back through setClip, and any other item
     * returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.editorMenuApply:
                host.setClip(project);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * onAdjustChanged is called after each slider value is written; prepareEditor runs once during
     * view setup, before the first seekClip.
     */
    public interface ColorAdjustHost extends PanelHost {
        void onAdjustChanged(VideoClip clip);

        void prepareEditor();
    }

    /**
     * Binds one IntParam or FloatParam to a MarkedSeekBar. The bar works on the integer range
     * minValue..maxValue shifted to start at 0, and applyValue maps bar values back onto the
     * parameter's offset and scale.
     */
    private final class AdjustSlider {
        private final Param adjustValue;
        final MarkedSeekBar seekBar;
        private final TextView valueText;
        final View titleView;
        final View iconView;
        int minValue;
        private int maxValue;
        private int currentValue;

        private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {


            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the title takes the icon's place; stopping brings the icon back.
                iconView.setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the parameter here; code-driven setProgress calls, such as
                // the icon reset, apply their value themselves. active is set either way.
                if (fromUser) {
                    applyValue(minValue + progress);
                }
                active = true;
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                iconView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.INVISIBLE);
            }
        };

        private AdjustSlider(final View titleView, final View iconView, final MarkedSeekBar seekBar, final TextView valueText, final Param adjustValue) {
            this.seekBar = seekBar;
            this.adjustValue = adjustValue;
            this.valueText = valueText;
            this.titleView = titleView;
            this.iconView = iconView;

            // Map the parameter's current value (int or float) onto the slider's integer range.
            if (adjustValue instanceof IntParam) {
                minValue = ((IntParam) adjustValue).minValue;
                maxValue = ((IntParam) adjustValue).maxValue;
                IntParam intParam = (IntParam) adjustValue;
                // This is the inverse of applyValue: value = round((current - offset) * (max -
                // min) / scale) + min, then clamped to min..max. For example, min -100, max 100,
                // offset 0, scale 200 and current 150 give 150 - 100 = 50. The 1.0f makes the
                // division floating point.
                int value = Math.round(1.0f * (intParam.current[0] - intParam.offset) * (intParam.maxValue.intValue() - intParam.minValue.intValue()) / intParam.scale) + intParam.minValue.intValue();
                currentValue = Math.min(intParam.maxValue.intValue(), Math.max(intParam.minValue.intValue(), value));
            } else if (adjustValue instanceof FloatParam) {
                FloatParam floatParam = (FloatParam) adjustValue;
                floatParam.checkVisualValue();
                minValue = floatParam.minValue;
                floatParam.checkVisualValue();
                maxValue = floatParam.maxValue;
                floatParam.checkVisualValue();
                // Same mapping and clamp as the IntParam branch, applied to the float value.
                int value = Math.round((floatParam.current[0] - floatParam.offset) * (floatParam.maxValue.intValue() - floatParam.minValue.intValue()) / floatParam.scale) + floatParam.minValue.intValue();
                currentValue = Math.min(floatParam.maxValue.intValue(), Math.max(floatParam.minValue.intValue(), value));
            } else {
                // Any other parameter type is rejected here, so applyValue's else branch only ever
                // sees a FloatParam.
                throw new IllegalArgumentException("Unexpected argument: " + adjustValue);
            }

            this.valueText.setText(String.valueOf(currentValue));
            // Progress is currentValue - minValue; for example, a range of -100..100 gives a max
            // of 200, and a value of 50 gives progress 150.
            this.seekBar.setMax(maxValue - minValue);
            this.seekBar.setProgress(currentValue - minValue);
            // Marks the midpoint, which is the same position the icon click resets to.
            this.seekBar.setBaseProgress(this.seekBar.getMax() / 2);
            this.seekBar.setSegmentDrawable();
            // The listener is attached after the initial setProgress, so that call neither reaches
            // applyValue nor sets active.
            this.seekBar.setOnSeekBarChangeListener(changeListener);

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Resets to the midpoint: for -100..100 that is progress 100 and value 0, and
                    // an odd span rounds down.
                    int newProgress = seekBar.getMax() / 2;
                    seekBar.setProgress(newProgress);
                    applyValue(minValue + newProgress);
                }
            });
        }

        /**
         * Writes the bar value into current[0], then updates the label and tells the host.
         */
        final void applyValue(int value) {
            // Map the slider value back onto the parameter's own range.
            if (adjustValue instanceof IntParam) {
                IntParam intParam = (IntParam) adjustValue;
                // current = round((value - min) * scale / (max - min)) + offset; with the example
                // above, 50 gives round(150 * 200 / 200) + 0 = 150, which matches the forward
                // mapping.
                intParam.current[0] = Math.round(1.0f * (value - intParam.minValue.intValue()) * intParam.scale / (intParam.maxValue.intValue() - intParam.minValue.intValue())) + intParam.offset;
            } else {
                FloatParam floatParam = (FloatParam) adjustValue;
                floatParam.checkVisualValue();
                // Float form with no rounding, so the result can fall anywhere between offset and
                // offset + scale.
                floatParam.current[0] = floatParam.offset + ((float) floatParam.scale * (float) (value - floatParam.minValue.intValue()) / (float) (floatParam.maxValue.intValue() - floatParam.minValue.intValue()));
            }

            valueText.setText(String.valueOf(value));
            // Passes the whole clip, so the host hears of every change, icon resets included.
            host.onAdjustChanged(project);
        }
    }
}
