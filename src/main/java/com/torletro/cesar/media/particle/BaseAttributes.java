package com.torletro.cesar.media.particle;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by every kind of particle emitter, read from its ParticleAttrib element.
 */
public class BaseAttributes {
    /**
     * Most particles alive at once.
     */
    public int maxParticles = 50;
    /**
     * Life of a particle, in milliseconds.
     */
    public long lifetime = 2000L;
    /**
     * Time between two emissions, in milliseconds.
     */
    public long period = 100L;
    /**
     * Start rotation of a particle, in radians.
     */
    public float radian = 0.0f;
    /**
     * Images of an animation, shown in turn.
     */
    public final List<String> imageList = new ArrayList<String>();
    /**
     * Single images; each particle shows one of them.
     */
    public final List<String> imageNames = new ArrayList<String>();
    public boolean useImage = false;
}
