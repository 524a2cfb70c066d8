/*
 * Holds what every effect entry shares: an effect definition, a display caption and a duration
 * that each subclass constructor picks. All three stay final once built.
 */
package com.pribelio.videoslideshow.musicvideomaker.libraries.a;

import com.torletro.cesar.param.EffectDefinition;

public abstract class BaseEffect {
    public final String caption;
    public final long duration;
    protected final EffectDefinition effect;

    BaseEffect(EffectDefinition effect, String caption, long duration) {
        // A null caption falls back to the definition's localized name, so effect must not be null
        // in that case.
        if (caption == null) {
            caption = effect.getLocalizedName();
        }
        this.caption = caption;
        this.duration = duration;
        this.effect = effect;
    }

    public final EffectDefinition getEffect() {
        return this.effect;
    }

    @Override
    public String toString() {
        return "(" + getClass() + ", caption = " + this.caption + ", duration = " + this.duration + ", effect = " + this.effect + ")";
    }
}
