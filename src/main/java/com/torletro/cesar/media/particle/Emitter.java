/*
 * Base for the particle emitters: holds the timing, fade, motion-curve and emission-angle state
 * shared by each subclass, and drives the particles attached to it. parseEmitters reads each
 * Emitter element and dispatches by Type to a subclass parser, which fills a Settings object
 * through parseSettings before construction. Each frame, update derives normalizedTime, active and
 * fade from the frame time, then updates every attached particle. curvePosition uses
 * normalizedTime to place the emitter along its curve. group must be set before addParticle or
 * release runs, and before update has to derive a progressive duration.
 */
package com.torletro.cesar.media.particle;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class Emitter {

    protected ParticleEngine group = null;

    protected String name;
    protected int emitterType;

    /**
     * Progressive stays the default when no progress range is set and the duration is negative.
     */
    protected int mode = LifeMode.progressive;
    protected long beginTime;
    protected long duration;

    /**
     * Lifetime position from 0 to 1, written by update and read by curvePosition.
     */
    protected float normalizedTime;
    protected float fade;
    protected boolean active;
    protected float fadeInEnd;
    protected float fadeOutStart;

    /**
     * Number of evenly spaced emission directions used by sequential spawning.
     */
    protected int segment;
    protected Curve2 curve;
    protected float emitAngle;
    protected float emitRange;
    protected boolean sequential;

    protected Random random;
    protected float aspectRatio;

    /**
     * Particles owned by this emitter; each one is also listed in group.emitters.
     */
    protected ArrayList<Emitter2> particles;

    public static final class LifeMode {
        public static final int timed = 1;
        public static final int progressive = 2;
        private static final int[] values = {
            timed, progressive
        };
    }   // end of class LifeMode.

    public static final class EmitterType {
        public static final int point = 1;
        public static final int line = 2;
        public static final int circle = 3;
        public static final int mask = 4;
        private static final int[] values = {
            point, line, circle, mask
        };
    }   // end of class EmitterType.

    public Emitter(String emitterName, int type, Settings sets, Random rnd) {
        name = emitterName;
        emitterType = type;

        beginTime = sets.beginTime;
        duration = sets.duration;
        // Any progress range other than the full 0..1 makes the lifetime relative to the engine's
        // frame count. In that case duration is zeroed here and derived later in update. Otherwise
        // a non-negative duration selects timed mode.
        boolean hasProgress =  (sets.beginProgress > 0f) || (sets.endProgress < 1f);
        if (hasProgress) {
            duration = 0;
            mode = LifeMode.progressive;
        } else if (duration >= 0) {
            mode = LifeMode.timed;
        }

        normalizedTime = 0f;
        fadeInEnd = sets.fadeInEnd;
        fadeOutStart = sets.fadeOutStart;
        segment = sets.segment;
        curve = new Curve2(sets.position, sets.curvePoints);
        emitAngle = sets.emitAngle;
        emitRange = sets.emitRange;
        sequential = sets.sequential;
        random = rnd;

        particles = new ArrayList<Emitter2>();
        particles.clear();
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    /**
     * Detaches every particle from the engine before releasing it, then empties the settings'
     * curve points. group must still be set when this runs, and it is null afterwards.
     */
    public void release() {
        int count = particles.size();
        for (int i=0; i<count; ++i) {
            Emitter2 pt = particles.get(i);

            group.emitters.remove(pt);

            pt.release();
        }
        particles.clear();
        Settings sets = getSettings();
        ArrayList<Curve2.CurvePoint> curvePoints = sets.curvePoints;
        curvePoints.clear();
        group = null;
    }

    protected abstract Settings getSettings();

    /**
     * Parsed configuration handed to the constructor; the defaults below apply whenever
     * parseSettings finds no matching attribute.
     */
    protected static class Settings {
        public float emitAngle = 0f;
        public float emitRange = 0f;
        public float emitAngleZ = 0f;
        public float emitRangeZ = 0f;
        public long beginTime = 0;
        public long duration = 0;
        public float beginProgress = 0f;
        public float endProgress = 1f;
        public float fadeInEnd = 0.2f;
        public float fadeOutStart = 0.8f;
        public boolean visible = true;
        public Vectors.Position position = new Vectors.Position();
        public boolean sequential = false;
        public int segment = 10;

        /**
         * Filled by parseSettings and cleared by release.
         */
        ArrayList<Curve2.CurvePoint> curvePoints;
    }   // end of class Settings.

    /**
     * Reads the attributes of the first EmitterAttrib and EmitterAttribExt elements found anywhere
     * below root; an absent element leaves its fields at their defaults. DOM getAttribute returns
     * an empty string for a missing attribute, which TextUtils.isEmpty skips. A malformed number
     * throws NumberFormatException.
     */
    protected static void parseSettings(Element root, Settings sets) {
        if (null == root) {
            return;
        }

        Element element = (Element) root.getElementsByTagName("EmitterAttrib").item(0);
        if (null != element) {
            String value = element.getAttribute("Duration");
            if (! TextUtils.isEmpty(value)) {
                sets.duration = Long.parseLong(value);
            }

            value = element.getAttribute("BeginTime");
            if (! TextUtils.isEmpty(value)) {
                sets.beginTime = Long.parseLong(value);
            }

            value = element.getAttribute("PosX");
            if (! TextUtils.isEmpty(value)) {
                sets.position.x = Float.parseFloat(value);
            }

            value = element.getAttribute("PosY");
            if (! TextUtils.isEmpty(value)) {
                sets.position.y = Float.parseFloat(value);
            }

            value = element.getAttribute("PosZ");
            if (! TextUtils.isEmpty(value)) {
                sets.position.z = Float.parseFloat(value);
            }

            value = element.getAttribute("EmitAngle");
            if (! TextUtils.isEmpty(value)) {
                sets.emitAngle = Float.parseFloat(value);
            }

            value = element.getAttribute("EmitRange");
            if (! TextUtils.isEmpty(value)) {
                sets.emitRange = Float.parseFloat(value);
            }

            value = element.getAttribute("EmitAngleZ");
            if (! TextUtils.isEmpty(value)) {
                sets.emitAngleZ = Float.parseFloat(value);
            }

            value = element.getAttribute("EmitRangeZ");
            if (! TextUtils.isEmpty(value)) {
                sets.emitRangeZ = Float.parseFloat(value);
            }

            value = element.getAttribute("BeginProgress");
            if (! TextUtils.isEmpty(value)) {
                sets.beginProgress = Float.parseFloat(value);
            }

            value = element.getAttribute("EndProgress");
            if (! TextUtils.isEmpty(value)) {
                sets.endProgress = Float.parseFloat(value);
            }

            value = element.getAttribute("FadeInEnd");
            if (! TextUtils.isEmpty(value)) {
                sets.fadeInEnd = Float.parseFloat(value);
            }

            value = element.getAttribute("FadeOutStart");
            if (! TextUtils.isEmpty(value)) {
                sets.fadeOutStart = Float.parseFloat(value);
            }

            value = element.getAttribute("Visible");
            if (! TextUtils.isEmpty(value)) {
                // Any non-zero integer counts as visible.
                sets.visible = (0 != Integer.parseInt(value));
            }
        }

        Element elementExt = (Element) root.getElementsByTagName("EmitterAttribExt").item(0);
        if (null != elementExt) {
            String value = elementExt.getAttribute("Segment");
            if (! TextUtils.isEmpty(value)) {
                sets.segment = Integer.parseInt(value);
            }

            value = elementExt.getAttribute("IsSequential");
            if (! TextUtils.isEmpty(value)) {
                sets.sequential = (0 != Integer.parseInt(value)) ? true : false;
            }
        }

        // parse CurvePoints of the property.
        sets.curvePoints = Curve2.parseCurve(root);
    }

    /**
     * Searches all descendants named Emitter. Type is matched case-insensitively and ID becomes
     * the emitter name. An unknown type is logged and skipped, so later emitters are still parsed.
     */
    public static void parseEmitters(Element root, ParticleEngine pg) {
        NodeList emitters = root.getElementsByTagName("Emitter");
        for (int i = 0; i < emitters.getLength(); ++i) {
            Element element = (Element) emitters.item(i);
            String id = element.getAttribute("ID");
            String type = element.getAttribute("Type");
            if (type.equalsIgnoreCase("Point")) {
                PointEmitter.parsePoint(element, id, pg);
            } else if (type.equalsIgnoreCase("Line")) {
                LineEmitter.parseLine(element, id, pg);
            } else if (type.equalsIgnoreCase("Circle")) {
                CircleEmitter.parseCircle(element, id, pg);
            } else if (type.equalsIgnoreCase("Mask")) {
                MaskEmitter.parseMask(element, id, pg);
            } else {
                Log.e("Emitter", "parseEmitters, Unknown emitter type");
            }
        }
    }

    public final void setGroup(ParticleEngine pg) {
        this.group = pg;
    }

    public abstract Vectors.Position getPosition(int index);

    /**
     * Returns a new Position on each call: the curve start plus an offset taken from the curve
     * points at normalizedTime.
     */
    public final Vectors.Position curvePosition() {
        Vectors.Position point = null;
        float time = normalizedTime;
        int count = curve.points.size();
        if (0 == count) {
            point = new Vectors.Position(curve.start);
        } else if (1 == count) {
            Curve2.CurvePoint cp = curve.points.get(0);

            float x = cp.x;
            float y = cp.y;
            point = new Vectors.Position(curve.start);
            point.offset(x, y);
        } else {
            Curve2.CurvePoint a = null;
            Curve2.CurvePoint b = null;
            // Finds b, the first point whose time is at or past the current time, with a as the
            // point before it. If the loop ends without a break, b is the last point.
            for (int i=0; i<curve.points.size(); ++i) {
                b = curve.points.get(i);
                if (time <= b.time) {
                    break;
                }
                a = b;
            }
            // Before the first point or past the last one, the position holds at b's offset rather
            // than extrapolating.
            if ((null == a) || (time >= b.time)) {
                float x = b.x;
                float y = b.y;
                point = new Vectors.Position(curve.start);
                point.offset(x, y);

            } else {
                // s is the fraction through the span; point times 0 and 1 with current time 0.25
                // give s = 0.25.
                float s = (time - a.time) / (b.time - a.time);
                float ax = a.x;
                float ay = a.y;
                float bx = b.x;
                float by = b.y;
                float cax = a.outX;
                float cay = a.outY;
                float cbx = b.inX;
                float cby = b.inY;
                // The Bezier path is used only when some handle is non-zero. The handles are
                // offsets from their anchor points. At s = 0.5 the weights are 0.125, 0.375, 0.375,
                // 0.125.
                if ((0f != cax) || (0f != cay) || (0f != cbx) || (0f != cby)) {
                    // cubic Bezier with the control points of both curve points.
                    float f0 = 1f - s;
                    float f0cb = f0 * f0 * f0;
                    float f1 = 3f * s * f0 * f0;
                    float f2 = 3f * s * s * f0;
                    float f3 = s * (s * s);
                    bx = f0cb * ax + f1 * (ax + cax) + f2 * (bx + cbx) + f3 * bx;
                    by = f0cb * ay + f1 * (ay + cay) + f2 * (by + cby) + f3 * by;
                } else {
                    // Straight-line blend; with a.x 0 and b.x 0.4 at s 0.25, the offset x is 0.1.
                    bx = ax + s * (bx - ax);
                    by = ay + s * (by - ay);
                }
                point = new Vectors.Position(curve.start);
                point.offset(bx, by);

            }
        }
        return point;
    }

    public final float getFade() {
        return fade;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Width over height, used to stretch the y component of emission directions; 1920 by 1080
     * gives about 1.78.
     */
    public void setAspectRatio(int width, int height) {
        aspectRatio = (float)width / (float)height;
    }

    /**
     * Links the particle both ways and adds it to the engine's list, so group must already be set.
     */
    public final void addParticle(Emitter2 pt) {
        pt.setEmitter(this);
        particles.add(pt);

        ParticleEngine pg = this.group;
        pt.setGroup(pg);
        pg.emitters.add(pt);
    }

    public final void update(long time) {
        // When the lifetime is progressive and has no positive duration yet, begin and duration
        // come from the engine's frame count. For example, 300 frames with progress 0.25 to 0.75
        // give beginTime 75 and duration 150. This is re-evaluated on each call while duration
        // stays at or below zero.
        if ((duration <= 0) && (LifeMode.progressive == mode)) {
            long total = group.frameCount;
            Settings sets = getSettings();
            beginTime = (long) (total * sets.beginProgress);
            duration = (long) (total * sets.endProgress) - beginTime;

        }

        long timed = time - beginTime;
        // Outside the window the emitter is inactive, and time is pinned at 0 before the window
        // and 1 after it. At frame 150 in the example above, timed is 75 and normalizedTime is
        // 0.5. A zero duration keeps the emitter active at time 0.
        if (duration > 0) {
            if ((timed < 0) || (timed > duration)) {
                if (timed < 0) {
                    normalizedTime = 0f;
                    active = false;
                } else {
                    normalizedTime = 1f;
                    active = false;
                }
            } else {
                normalizedTime = (float)timed / (float)duration;
                active = true;
            }
        } else {
            normalizedTime = 0f;
            active = true;
        }

        if (LifeMode.progressive == mode) {
            // Fade ramps up until fadeInEnd and down after fadeOutStart; with the defaults 0.2 and
            // 0.8, normalizedTime 0.1 and 0.9 both give 0.5. Timed mode always fades at 1.
            if (normalizedTime <= fadeInEnd) {
                fade = normalizedTime / fadeInEnd;
            } else if (normalizedTime >= fadeOutStart) {
                fade = (1f - normalizedTime) / (1f - fadeOutStart);
            } else {
                fade = 1f;
            }
        } else {
            fade = 1f;
        }


        // Particles are updated only after this emitter's state for the frame has been set.
        int count = particles.size();
        for (int i=0; i<count; ++i) {
            particles.get(i).update(time);
        }
    }

    public final void initParticles() {
        int count = particles.size();
        for (int i=0; i<count; ++i) {
            particles.get(i);
        }
    }

    /**
     * Starts each attached particle in list order.
     */
    public final void startParticles() {
        int count = particles.size();
        for (int i=0; i<count; ++i) {
            particles.get(i).start();
        }
    }

    public final Random getRandom() {
        return random;
    }

    /**
     * Returns a direction, not a position. Sequential mode steps index % segment through
     * emitAngle - emitRange .. emitAngle + emitRange. Example: angle 0, range 90, segment 4, index
     * 5 gives -45 degrees. segment must be non-zero, because index % 0 throws ArithmeticException.
     * Random mode picks uniformly within emitAngle ± emitRange.
     */
    public Vectors.Vector3 spawnPosition(int index) {
        float angle = sequential ?
            (emitAngle - emitRange + (2f * emitRange) * ((float)(index % segment) / (float)segment))
            : (emitAngle + ((random.nextFloat() - 0.5f) * 2f) * emitRange);
        Vectors.Vector3 dir = directionFromAngle(angle);
        dir.scaleY(aspectRatio);
        return dir;
    }

    /**
     * Angle is in degrees, and 0 gives (0, -1) in x and y. z copies y before all three components
     * are normalised together. So angle 0 yields (0, -0.707, -0.707), while 90 yields roughly (1,
     * 0, 0).
     */
    protected static Vectors.Vector3 directionFromAngle(float angle) {
        float x = (float) Math.sin(Math.toRadians(angle));
        float y = (float) -Math.cos(Math.toRadians(angle));
        float z = y;
        Vectors.Vector3 dir = new Vectors.Vector3(x, y, z);

        float len = (float) Math.sqrt(dir.x * dir.x + dir.y * dir.y + dir.z * dir.z);
        dir.x /= len;
        dir.y /= len;
        dir.z /= len;
        return dir;
    }

}   // end of class Emitter.
