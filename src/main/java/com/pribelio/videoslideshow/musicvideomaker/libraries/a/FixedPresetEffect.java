/*
 * Marks a preset that reports itself as fixed. The constructor supplies a set drawable and 1 as
 * the colorFrom and colorTo values.
 */
package com.pribelio.videoslideshow.musicvideomaker.libraries.a;

import com.torletro.cesar.param.EffectDefinition;
import com.pribelio.videoslideshow.musicvideomaker.R;

public final class FixedPresetEffect extends PresetEffect {
    @Override
    public final boolean isFixed() {
        return true;
    }

    public FixedPresetEffect(EffectDefinition effect, String caption) {
        super(effect, caption, R.drawable.colorpreset_artistic, 1);
    }
}
