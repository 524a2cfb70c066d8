/*
 * Builds a particle emitter from an XML element and drives it over time. parseConfig fills a
 * ParticleConfig from the ParticleAttrib and ParticleAttribExt children, creating all fourteen
 * curves first, then constructs the emitter and hands it to the parent through addParticle. While
 * it runs, update evaluates curves at the given time to rescale the emitter's size, wave and speed
 * variation, period, particle count, lifetime and radian. It calls refresh when the count,
 * lifetime or radian changes, and spawnParticle creates each particle and advances it before
 * storing it.
 */
package com.torletro.cesar.media.particle;

import android.text.TextUtils;

import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParticleEmitter extends Emitter2 {
	private static final String TAG = ParticleEmitter.class.getSimpleName();
	/**
	 * Holds the settings for one emitter; the field initializers are the defaults kept for any
	 * attribute the ParticleAttribExt element leaves empty or omits.
	 */
	protected static final class ParticleConfig extends BaseAttributes {
		public long animationDuration = 1000L;
		public float size = 3.0f;
		public float sizeVariation = 200.0f;
		public long wavePeriod = 1000L;
		public float wavePeriodVariation = 100.0f;
		public float speed = 5.0f;
		public float speedVariation = 100.0f;
		public float acceleration = 0.15f;
		public float accelerationVariation = 70.0f;
		public float asymmetric = 0.0f;
		public float gravity = 0.0f;
		public boolean additiveAlpha = false;
		public boolean alignedCenter = true;
		public float bounce = 0.0f;
		public float bounceRight = 0.0f;
		public float bounceLeft = 0.0f;
		public float radianSpeed = 0.0f;
		public float radianSpeedVariation = 0.0f;
		public boolean radianSpeedRandomInverse = false;
		public boolean interactiveWithBackground = false;
		public int edgeType = 0;
		public boolean animationLoop = true;
		public float fadeInEnd = 0.2f;
		public float fadeOutStart = 0.8f;
		public boolean getImageFromEmitter = false;

		/** XML extension nodes */
		public Curve<Integer> imageCurve = null;
		public Curve<Float> speedCurve = null;
		public Curve<Float> widthCurve = null;
		public Curve<Float> waveScaleCurve = null;
		public Curve<Float> speedScaleCurve = null;
		public Curve<Float> gravityScaleCurve = null;
		public Curve<Float> sizeCurve = null;
		public Curve<Float> colorCurve = null;
		public Curve<Float> waveVariationScaleCurve = null;
		public Curve<Float> speedVariationScaleCurve = null;
		public Curve<Long> periodCurve = null;
		public Curve<Float> lifetimeCurve = null;
		public Curve<Float> alphaCurve = null;
		public Curve<Float> radianCurve = null;
	}

	/**
	 * The same object passed to the constructor, so curve edits made through it or through
	 * getConfig are seen by update.
	 */
	ParticleConfig config;
	/**
	 * Current variation values after curve scaling; update rewrites them from the base values on
	 * each call.
	 */
	float sizeValue;
	float waveValue;
	float speedValue;
	/**
	 * Configured variation values kept unchanged, so each update scales from the original and
	 * repeated scaling does not compound.
	 */
	private float baseSize, baseWave, baseSpeed;

	/**
	 * Private, so emitters are created only by parseConfig, which builds every curve before this
	 * runs; the point-count checks below dereference each curve.
	 */
	private ParticleEmitter(ParticleConfig c, String tag, Random r) {
		super(tag, c, Emission.EmissionMode.DEFAULT, r);
		config = c;
		additiveAlpha = c.additiveAlpha;
		baseSize = c.sizeVariation;
		sizeValue = baseSize;
		baseWave = c.wavePeriodVariation;
		waveValue = baseWave;
		baseSpeed = c.speedVariation;
		speedValue = baseSpeed;
		// hasCurves becomes true when any of imageCurve through sizeCurve has at least one point;
		// the remaining curves are not checked here.
		if (c.imageCurve.points.size() > 0) hasCurves = true;
		if (c.speedCurve.points.size() > 0) hasCurves = true;
		if (c.widthCurve.points.size() > 0) hasCurves = true;
		if (c.waveScaleCurve.points.size() > 0) hasCurves = true;
		if (c.speedScaleCurve.points.size() > 0) hasCurves = true;
		if (c.gravityScaleCurve.points.size() > 0) hasCurves = true;
		if (c.sizeCurve.points.size() > 0) hasCurves = true;

	}

	@Override
	public final void clearCurves() {
		super.clearCurves();

		// Empties the point lists of all fourteen curves in the shared config, after the base
		// class has done its own clearing.
		config.imageCurve.points.clear();
		config.speedCurve.points.clear();
		config.widthCurve.points.clear();
		config.waveScaleCurve.points.clear();
		config.speedScaleCurve.points.clear();
		config.gravityScaleCurve.points.clear();
		config.sizeCurve.points.clear();
		config.colorCurve.points.clear();
		config.waveVariationScaleCurve.points.clear();
		config.speedVariationScaleCurve.points.clear();
		config.periodCurve.points.clear();
		config.lifetimeCurve.points.clear();
		config.alphaCurve.points.clear();
		config.radianCurve.points.clear();
	}

	@Override
	protected final void spawnParticle(long startTime, int overage,
			long integrateTime) {
		Particle p;
		// In sequential mode the particle starts at image 0 and spans every frame; otherwise it
		// gets one random starting image.
		if (sequential) {
			p = new Particle(this, overage, startTime, 0,
					frames.size(), random);
		} else {
			// nextFloat is in [0, 1), so the index stays below images.size(); with 4 images and
			// 0.6 the index is (int) 2.4 = 2.
			int initialImage = 1 == images.size() ? 0
					: (int) (random.nextFloat() * images.size());
			p = new Particle(this, overage, startTime, initialImage,
					1, random);
		}
		// Advances the new particle by integrateTime before it joins the list.
		p.update(integrateTime);
		particles.add(p);
	}

	@Override
	protected final void update(float time) {
		boolean forceRefresh = false;

		// The colorCurve value scales the size variation, e.g. 0.5 at this time with baseSize 200
		// gives sizeValue 100.
		float colorScale = config.colorCurve.evaluate(time, 1.0f);
		sizeValue = colorScale * baseSize;

		float scale = config.waveVariationScaleCurve.evaluate(time, 1.0f);
		waveValue = scale * baseWave;

		scale = config.speedVariationScaleCurve.evaluate(time, 1.0f);
		speedValue = scale * baseSpeed;

		// The current period is passed as the curve's fallback value.
		long l = config.periodCurve.evaluate(time, period);
		period = l;

		scale = config.lifetimeCurve.evaluate(time, 1.0f);
		// The lifetimeCurve value scales maxParticles to the particle count, e.g. 0.5 × 40 = 20; a
		// change from the previous count forces a refresh.
		int i = (int) (scale * maxParticles);
		if (i != particleCount) {
			forceRefresh = true;
			particleCount = i;
		}

		scale = config.alphaCurve.evaluate(time, 1.0f);
		// The alphaCurve value scales baseLifetime, truncated to a long, e.g. 0.75 × 2000 = 1500.
		l = (long) (scale * baseLifetime);
		if (l != lifetime) {
			lifetime = l;
			forceRefresh = true;
		}

		scale = config.radianCurve.evaluate(time, 1.0f);
		float f = scale * baseRadian; 

		// Float values are compared exactly, so any change in the scaled radian triggers a
		// refresh.
		if (f != radian) {
			radian = f;
			forceRefresh = true;
		}

		// One refresh covers any combination of count, lifetime and radian changes in this call.
		if (forceRefresh) {
			refresh();
		}
	}

	@Override
	protected final BaseAttributes getConfig() {
		return config;
	}



	/**
	 * Reads the emitter settings from the ParticleAttrib and
	 * ParticleAttribExt children of the given element and adds the new
	 * emitter to the given parent.
	 */
	public static void parseConfig(Element item, String t, Emitter e) {
		// All curves are created before any parsing, so they exist even when ParticleAttribExt is
		// absent and remain empty in that case.
		ParticleConfig c = new ParticleConfig();

		c.imageCurve = Curve.create(Curve.CurveKind.INTEGER);
		c.speedCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.widthCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.waveScaleCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.speedScaleCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.gravityScaleCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.sizeCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.colorCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.waveVariationScaleCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.speedVariationScaleCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.periodCurve = Curve.create(Curve.CurveKind.LONG);
		c.lifetimeCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.alphaCurve = Curve.create(Curve.CurveKind.FLOAT);
		c.radianCurve = Curve.create(Curve.CurveKind.FLOAT);

		parseAttributes(
				(Element) item.getElementsByTagName("ParticleAttrib").item(0), c);

		Element ext = (Element) item.getElementsByTagName("ParticleAttribExt")
				.item(0);
		// ParticleAttribExt is optional; without it the emitter keeps the defaults plus whatever
		// parseAttributes read from ParticleAttrib.
		if (null != ext) {
			String s;
			boolean imageChanged = false;

			// Each attribute overrides its default only when non-empty; an unparsable number
			// throws NumberFormatException, which leaves the method before any emitter is added.
			s = ext.getAttribute("AnimationDuration");
			if (!TextUtils.isEmpty(s)) {
				c.animationDuration = Long.parseLong(s);
			}
			s = ext.getAttribute("Asymmetric");
			if (!TextUtils.isEmpty(s)) {
				c.asymmetric = Float.parseFloat(s);
			}
			s = ext.getAttribute("Size");
			if (!TextUtils.isEmpty(s))
				c.size = Float.parseFloat(s);
			s = ext.getAttribute("SizeVariation");
			if (!TextUtils.isEmpty(s)) {
				c.sizeVariation = Float.parseFloat(s);
			}
			s = ext.getAttribute("WavePeriod");
			if (!TextUtils.isEmpty(s)) {
				c.wavePeriod = Long.parseLong(s);
			}
			s = ext.getAttribute("WavePeriodVariation");
			if (!TextUtils.isEmpty(s)) {
				c.wavePeriodVariation = Float.parseFloat(s);
			}
			s = ext.getAttribute("Speed");
			if (!TextUtils.isEmpty(s)) {
				c.speed = Float.parseFloat(s);
			}
			s = ext.getAttribute("SpeedVariation");
			if (!TextUtils.isEmpty(s)) {
				c.speedVariation = Float.parseFloat(s);
			}
			s = ext.getAttribute("Acceleration");
			if (!TextUtils.isEmpty(s)) {
				c.acceleration = Float.parseFloat(s);
			}
			s = ext.getAttribute("AccelerationVariation");
			if (!TextUtils.isEmpty(s)) {
				c.accelerationVariation = Float.parseFloat(s);
			}
			s = ext.getAttribute("Gravity");
			if (!TextUtils.isEmpty(s)) {
				c.gravity = Float.parseFloat(s);
			}
			s = ext.getAttribute("AdditiveAlpha");
			if (!TextUtils.isEmpty(s)) {
				// Flag attributes are integers where any nonzero value means true, e.g. "2" gives
				// true and "0" gives false.
				c.additiveAlpha = (0 != Integer.parseInt(s));
			}
			s = ext.getAttribute("AlignedCenter");
			if (!TextUtils.isEmpty(s)) {
				c.alignedCenter = (0 != Integer.parseInt(s));
			}
			s = ext.getAttribute("Bounce");
			if (!TextUtils.isEmpty(s)) {
				c.bounce = Float.parseFloat(s);
			}
			s = ext.getAttribute("BounceR");
			if (!TextUtils.isEmpty(s)) {
				c.bounceRight = Float.parseFloat(s);
			}
			s = ext.getAttribute("BounceL");
			if (!TextUtils.isEmpty(s)) {
				c.bounceLeft = Float.parseFloat(s);
			}
			s = ext.getAttribute("RadianSpeed");
			if (!TextUtils.isEmpty(s)) {
				c.radianSpeed = Float.parseFloat(s);
			}
			s = ext.getAttribute("RadianSpeedVar");
			if (!TextUtils.isEmpty(s)) {
				c.radianSpeedVariation = Float.parseFloat(s);
			}
			s = ext.getAttribute("RadianSpeedRandomInverse");
			if (!TextUtils.isEmpty(s)) {
				c.radianSpeedRandomInverse = (0 != Integer.parseInt(s));
			}
			s = ext.getAttribute("InteractiveWithBG");
			if (!TextUtils.isEmpty(s)) {
				c.interactiveWithBackground = (0 != Integer.parseInt(s));
			}
			s = ext.getAttribute("EdgeType");
			if (!TextUtils.isEmpty(s)) {
				c.edgeType = Integer.parseInt(s);
			}
			s = ext.getAttribute("AnimationLoop");
			if (!TextUtils.isEmpty(s)) {
				c.animationLoop = (0 != Integer.parseInt(s));
			}
			s = ext.getAttribute("FadeInEnd");
			if (!TextUtils.isEmpty(s)) {
				c.fadeInEnd = Float.parseFloat(s);
			}
			s = ext.getAttribute("FadeOutStart");
			if (!TextUtils.isEmpty(s)) {
				c.fadeOutStart = Float.parseFloat(s);
			}
			s = ext.getAttribute("GetImageFromEmitter");
			if (!TextUtils.isEmpty(s)) {
				c.getImageFromEmitter = (0 != Integer.parseInt(s));
			}
			s = ext.getAttribute("AnimationImgList");
			// Splits a comma-separated list into lowercased names, skipping spaces after each
			// comma; "Fire, Smoke,Ash" yields fire, smoke and ash. "(None)" in any case is
			// ignored.
			if (!TextUtils.isEmpty(s) && !s.equalsIgnoreCase("(None)")) {
				int ciPos = 0;
				int newPos;
				// Spaces before a comma and at the very start are kept in the name.
				while (-1 != (newPos = s.indexOf(',', ciPos))) {
					String val = (s.substring(ciPos, newPos)).toLowerCase();
					c.imageList.add(val);
					ciPos = newPos + 1;
					for (; ciPos < s.length() && ' ' == s.charAt(ciPos); ++ciPos)
						;
				}
				// A trailing comma leaves ciPos at the string length, so no empty name is added;
				// "a," yields only a.
				if (ciPos < s.length())
				{
					String val = (s.substring(ciPos)).toLowerCase();
					c.imageList.add(val);
				}
			}
			s = ext.getAttribute("AnimationImage");
			// A single named image marks the config as using an image, and parseAnimation is then
			// skipped.
			if (!TextUtils.isEmpty(s) && !s.equalsIgnoreCase("(None)")) {
				c.imageNames.add(s);
				c.useImage = true;
				imageChanged = true;
			}
			if (!imageChanged) {
				parseAnimation(item, c);
			}

			parseImageCurve(item, c.imageCurve);
			parseSpeedCurve(item, c.speedCurve);
			parseWidthCurve(item, c.widthCurve);

			// getElementsByTagName searches all descendants of item, not only the ext element.
			// Each node contributes a point with C1 as its value and Pos as its position; either
			// missing reads as 0.
			NodeList nodes = item.getElementsByTagName("LK-WaveScale");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				s = node.getAttribute("C1");
				float value = !TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f;
				s = node.getAttribute("Pos");
				c.waveScaleCurve.addPoint(
						!TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f, value);
			}
			// finish is called even when no nodes were found.
			c.waveScaleCurve.finish();

			nodes = item.getElementsByTagName("LK-SpeedScale");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				s = node.getAttribute("C1");
				float value = !TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f;
				s = node.getAttribute("Pos");
				c.speedScaleCurve.addPoint(
						!TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f, value);
			}
			c.speedScaleCurve.finish();

			nodes = item.getElementsByTagName("LK-GravityScale");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				s = node.getAttribute("C1");
				float value = !TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f;
				s = node.getAttribute("Pos");
				c.gravityScaleCurve.addPoint(
						!TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f, value);
			}
			c.gravityScaleCurve.finish();

			parseSizeCurve(item, c.sizeCurve);
			parseColorCurve(item, c.colorCurve);

			// These two curves use the TK- prefix rather than LK-, and are read the same way.
			nodes = item.getElementsByTagName("TK-WaveVariationScale");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				s = node.getAttribute("C1");
				float value = !TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f;
				s = node.getAttribute("Pos");
				c.waveVariationScaleCurve.addPoint(
						!TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f, value);
			}
			c.waveVariationScaleCurve.finish();

			nodes = item.getElementsByTagName("TK-SpeedVariationScale");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				s = node.getAttribute("C1");
				float value = !TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f;
				s = node.getAttribute("Pos");
				c.speedVariationScaleCurve.addPoint(
						!TextUtils.isEmpty(s) ? Float.parseFloat(s) : 0.0f, value);
			}
			c.speedVariationScaleCurve.finish();

			parsePeriodCurve(item, c.periodCurve);
			parseLifetimeCurve(item, c.lifetimeCurve);
			parseAlphaCurve(item, c.alphaCurve);
			parseRadianCurve(item, c.radianCurve);
		}

		// The emitter shares the parent's Random, so its spawn choices draw from the same sequence
		// as the parent's.
		e.addParticle(new ParticleEmitter(c, t, e.getRandom()));
	}
}
