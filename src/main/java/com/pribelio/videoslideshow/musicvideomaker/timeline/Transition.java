/*
 * Pairs an effect definition with a duration in microseconds, which defaults to four seconds. copy
 * returns a clone that holds its own copy of the effect, or null if cloning throws.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.torletro.cesar.param.EffectDefinition;
import com.google.gson.annotations.SerializedName;

public class Transition implements Cloneable {
    @SerializedName("durationUs")
    public long durationUs = 4000000L;
    @SerializedName("glfx")
    public EffectDefinition effect;

    public Transition(EffectDefinition effect) {
        this.effect = effect;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        Transition obj = (Transition) super.clone();
        // A null effect stays null in the clone.
        if (this.effect != null) {
            obj.effect = this.effect.copy();
        }
        return obj;
    }

    public final Transition copy() {
        Transition object = null;
        try {
            object = (Transition) clone();
        } catch (CloneNotSupportedException e) {
        }
        return object;
    }
}
