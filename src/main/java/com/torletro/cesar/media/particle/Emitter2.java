package com.torletro.cesar.media.particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The particle system of one emitter: it releases a particle each period while its emitter is
 * active, keeps at most particleCount alive, and moves them on each update. Its own time runs in
 * milliseconds.
 */
public abstract class Emitter2 {
    /**
     * Longer side, in pixels, to which particle images are scaled.
     */
    static final int TEXTURE_SIZE = 256;

    protected final String tag;
    protected final Emission.EmissionMode mode;
    public boolean additiveAlpha = false;
    protected boolean hasCurves = false;
    /**
     * True when the particles play the animation frames rather than show one of the images.
     */
    protected boolean sequential;
    public final List<ImageResource> frames = new ArrayList<ImageResource>();
    public final List<ImageResource> images = new ArrayList<ImageResource>();
    protected final Random random;
    public final List<Particle> particles = new ArrayList<Particle>();
    protected long period;
    protected long lifetime;
    protected long baseLifetime;
    protected int maxParticles;
    protected int particleCount;
    protected float radian;
    protected float baseRadian;

    Emitter emitter;
    ParticleEngine group;
    private long nextSpawnTime = -1;
    private int spawnIndex = 0;
    private long lastTime = -1;

    protected Emitter2(String tag, BaseAttributes config, Emission.EmissionMode mode, Random random) {
        this.tag = tag;
        this.mode = mode;
        this.random = random;
        this.period = config.period;
        this.lifetime = config.lifetime;
        this.baseLifetime = config.lifetime;
        this.maxParticles = config.maxParticles;
        this.particleCount = config.maxParticles;
        this.radian = config.radian;
        this.baseRadian = config.radian;
        this.sequential = !config.imageList.isEmpty();
    }

    public void clearCurves() {
        hasCurves = false;
    }

    protected abstract void spawnParticle(long startTime, int overage, long integrateTime);

    /**
     * Applies the emitter-time curves at time (0..1 of the emitter's window).
     */
    protected abstract void update(float time);

    protected abstract BaseAttributes getConfig();

    /**
     * Drops the particles beyond the particle count, after the count or lifetime changed.
     */
    public void refresh() {
        while (particles.size() > Math.max(particleCount, 0)) {
            particles.remove(0);
        }
    }

    public final void setEmitter(Emitter emitter) {
        this.emitter = emitter;
    }

    /**
     * Joins the engine and registers this system's images with it.
     */
    public final void setGroup(ParticleEngine group) {
        this.group = group;
        BaseAttributes config = getConfig();
        for (String name : config.imageList) {
            ImageResource frame = new ImageResource(name, TEXTURE_SIZE);
            group.addWaitingResource(frame);
            frames.add(frame);
        }
        for (String name : config.imageNames) {
            ImageResource image = new ImageResource(name, TEXTURE_SIZE);
            group.addWaitingResource(image);
            images.add(image);
        }
    }

    public void release() {
        particles.clear();
        for (ImageResource frame : frames) {
            frame.recycle();
        }
        for (ImageResource image : images) {
            image.recycle();
        }
    }

    /**
     * Starts again with no particle.
     */
    public void start() {
        particles.clear();
        nextSpawnTime = -1;
        spawnIndex = 0;
        lastTime = -1;
    }

    /**
     * Moves the system to frame (in the engine's frames): applies the curves, drops expired
     * particles, moves the others and releases the particles due by now.
     */
    public final void update(long frame) {
        long now = (long) (frame * 1000L / group.updateFps);
        if (now < lastTime) {
            start();
        }
        lastTime = now;
        update(emitter.normalizedTime);

        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.update(now);
            if (!p.alive) {
                it.remove();
            }
        }

        if (!emitter.isActive()) {
            nextSpawnTime = -1;
            return;
        }
        if (nextSpawnTime < 0) {
            nextSpawnTime = now;
        }
        long step = Math.max(period, 1L);
        while (nextSpawnTime <= now) {
            if (particles.size() < particleCount) {
                spawnParticle(nextSpawnTime, spawnIndex++, now);
            }
            nextSpawnTime += step;
        }
    }

    /**
     * Reads each Particle element of an emitter into a particle system of that emitter.
     */
    public static void parseCommon(Element root, Emitter emitter) {
        NodeList items = root.getElementsByTagName("Particle");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            ParticleEmitter.parseConfig(item, item.getAttribute("ID"), emitter);
        }
    }

    /**
     * Reads Count, Life (ms), Period (ms) and Radian; absent attributes keep the defaults.
     */
    public static void parseAttributes(Element element, BaseAttributes config) {
        if (element == null) {
            return;
        }
        String value = element.getAttribute("Count");
        if (!TextUtils.isEmpty(value)) {
            config.maxParticles = Integer.parseInt(value);
        }
        value = element.getAttribute("Life");
        if (!TextUtils.isEmpty(value)) {
            config.lifetime = Long.parseLong(value);
        }
        value = element.getAttribute("Period");
        if (!TextUtils.isEmpty(value)) {
            config.period = Long.parseLong(value);
        }
        value = element.getAttribute("Radian");
        if (!TextUtils.isEmpty(value)) {
            config.radian = Float.parseFloat(value);
        }
    }

    /**
     * Reads the animation frames, AnimationFrame elements with an Image file name.
     */
    public static void parseAnimation(Element item, BaseAttributes config) {
        NodeList nodes = item.getElementsByTagName("AnimationFrame");
        for (int i = 0; i < nodes.getLength(); i++) {
            String image = ((Element) nodes.item(i)).getAttribute("Image");
            if (!TextUtils.isEmpty(image)) {
                config.imageList.add(image.toLowerCase());
            }
        }
    }

    public static void parseImageCurve(Element item, Curve<Integer> curve) {
        parseCurve(item, "LK-Image", curve);
    }

    public static void parseSpeedCurve(Element item, Curve<Float> curve) {
        parseCurve(item, "LK-Speed", curve);
    }

    public static void parseWidthCurve(Element item, Curve<Float> curve) {
        parseCurve(item, "LK-Width", curve);
    }

    public static void parseSizeCurve(Element item, Curve<Float> curve) {
        parseCurve(item, "LK-Size", curve);
    }

    public static void parseColorCurve(Element item, Curve<Float> curve) {
        parseCurve(item, "TK-Color", curve);
    }

    public static void parsePeriodCurve(Element item, Curve<Long> curve) {
        parseCurve(item, "TK-Period", curve);
    }

    public static void parseLifetimeCurve(Element item, Curve<Float> curve) {
        parseCurve(item, "TK-Lifetime", curve);
    }

    public static void parseAlphaCurve(Element item, Curve<Float> curve) {
        parseCurve(item, "TK-Alpha", curve);
    }

    public static void parseRadianCurve(Element item, Curve<Float> curve) {
        parseCurve(item, "TK-Radian", curve);
    }

    /**
     * Points of a curve are tag elements with C1 (value) and Pos (time); absent ones are 0.
     */
    private static void parseCurve(Element item, String tag, Curve<?> curve) {
        NodeList nodes = item.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String value = node.getAttribute("C1");
            String pos = node.getAttribute("Pos");
            curve.addPoint(TextUtils.isEmpty(pos) ? 0.0f : Float.parseFloat(pos), TextUtils.isEmpty(value) ? 0.0f : Float.parseFloat(value));
        }
        curve.finish();
    }
}
