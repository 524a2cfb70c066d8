package com.torletro.cesar.media.particle;

import java.util.Random;

/**
 * One particle: released at startTime from its emitter's position, it flies along the emitter's
 * direction with gravity and a sideways wave, fades in and out over its life and then expires.
 * Positions are in view units (0..1), times in milliseconds.
 */
public final class Particle {
    /**
     * View units per second of one unit of speed.
     */
    private static final float SPEED_UNIT = 0.05f;
    /**
     * View height of one unit of size.
     */
    private static final float SIZE_UNIT = 0.01f;
    /**
     * Sideways swing of the wave, in view units.
     */
    private static final float WAVE_AMPLITUDE = 0.01f;

    private final Emitter2 owner;
    private final long startTime;
    private final int initialImage;
    private final int imageCount;
    private final Vectors.Position origin;
    private final Vectors.Vector3 velocity;
    private final float baseSize;
    private final long wavePeriod;
    private final float radianSpeed;

    public boolean alive = true;
    public float x;
    public float y;
    public float size;
    public float alpha;
    public float radian;
    /**
     * Index into the owner's frames when it plays an animation, else into its images.
     */
    public int image;

    public Particle(Emitter2 owner, int overage, long startTime, int initialImage, int imageCount, Random random) {
        this.owner = owner;
        this.startTime = startTime;
        this.initialImage = initialImage;
        this.imageCount = imageCount;
        ParticleEmitter.ParticleConfig config = (ParticleEmitter.ParticleConfig) owner.getConfig();
        ParticleEmitter system = (ParticleEmitter) owner;
        origin = owner.emitter.getPosition(overage);
        velocity = owner.emitter.spawnPosition(overage);
        velocity.scale(config.speed * SPEED_UNIT * vary(random, system.speedValue));
        baseSize = config.size * SIZE_UNIT * vary(random, system.sizeValue);
        wavePeriod = Math.max(1L, (long) (config.wavePeriod * vary(random, system.waveValue)));
        float spin = config.radianSpeed * vary(random, config.radianSpeedVariation);
        radianSpeed = config.radianSpeedRandomInverse && random.nextBoolean() ? -spin : spin;
        radian = owner.radian;
        image = initialImage;
        x = origin.x;
        y = origin.y;
    }

    /**
     * A factor 1 +- variation / 2 percent.
     */
    private static float vary(Random random, float variationPercent) {
        return 1.0f + (random.nextFloat() - 0.5f) * variationPercent / 100.0f;
    }

    /**
     * Moves the particle to time; past its lifetime it expires.
     */
    public void update(long time) {
        long age = time - startTime;
        if (age < 0 || age > owner.lifetime) {
            alive = false;
            return;
        }
        ParticleEmitter.ParticleConfig config = (ParticleEmitter.ParticleConfig) owner.getConfig();
        float life = owner.lifetime > 0 ? (float) age / owner.lifetime : 0.0f;
        float seconds = age / 1000.0f;
        float speedScale = 1.0f;
        float gravityScale = 1.0f;
        float waveScale = 1.0f;
        float sizeScale = 1.0f;
        if (owner.hasCurves) {
            speedScale = config.speedScaleCurve.evaluate(life, 1.0f) * config.speedCurve.evaluate(life, 1.0f);
            gravityScale = config.gravityScaleCurve.evaluate(life, 1.0f);
            waveScale = config.waveScaleCurve.evaluate(life, 1.0f);
            sizeScale = config.sizeCurve.evaluate(life, 1.0f) * config.widthCurve.evaluate(life, 1.0f);
        }
        float travel = seconds * speedScale * (1.0f + 0.5f * config.acceleration * seconds);
        float wave = waveScale * WAVE_AMPLITUDE * (float) Math.sin(2.0 * Math.PI * age / wavePeriod);
        x = origin.x + velocity.x * travel + wave;
        y = origin.y + velocity.y * travel + 0.5f * config.gravity * gravityScale * SPEED_UNIT * seconds * seconds;
        size = baseSize * sizeScale;
        radian = owner.radian + radianSpeed * seconds;

        float fade = 1.0f;
        if (life < config.fadeInEnd) {
            fade = life / config.fadeInEnd;
        } else if (life > config.fadeOutStart) {
            fade = (1.0f - life) / (1.0f - config.fadeOutStart);
        }
        alpha = fade * owner.emitter.getFade();

        if (imageCount > 1) {
            int step = (int) (age / Math.max(1L, config.animationDuration / imageCount));
            image = config.animationLoop ? (initialImage + step) % imageCount : Math.min(initialImage + step, imageCount - 1);
        }
        if (owner.hasCurves && !config.imageCurve.points.isEmpty()) {
            image = initialImage + config.imageCurve.evaluate(life, 0);
        }
    }
}
