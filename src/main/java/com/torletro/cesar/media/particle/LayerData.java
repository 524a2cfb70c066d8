package com.torletro.cesar.media.particle;

import com.torletro.cesar.param.EffectDefinition;

/**
 * The effect of a particle layer: the render graph draws it with a ParticleFilter over its engine.
 */
public final class LayerData extends EffectDefinition {
    public ParticleEngine particleEngine;

    public LayerData() {
        super("ParticleGLFX", null, null, null, null, null, null, null, null, null, true);
    }
}
