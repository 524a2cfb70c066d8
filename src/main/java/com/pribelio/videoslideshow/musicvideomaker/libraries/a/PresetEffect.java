/*
 * Describes a color preset entry with zero duration. colorFrom and colorTo keep the constructor's
 * icon arguments unchanged, and isFixed is false unless a subclass overrides it.
 */
package com.pribelio.videoslideshow.musicvideomaker.libraries.a;

import com.torletro.cesar.param.EffectDefinition;

public class PresetEffect extends BaseEffect {
    public int colorFrom;
    public int colorTo;

    public boolean isFixed() {
        return false;
    }

    public PresetEffect(EffectDefinition effect, String caption, int iconFrom, int iconTo) {
        super(effect, caption, 0);
        this.colorFrom = iconFrom;
        this.colorTo = iconTo;
    }
}
