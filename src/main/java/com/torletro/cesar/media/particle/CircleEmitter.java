/*
 * Places particles around a circle of the configured radius, centred on the emitter's curve
 * position. In edge-only mode, setAspectRatio precomputes segment directions spread evenly over
 * the emission range, with y stretched by the aspect ratio. getPosition and spawnPosition then
 * pick from that list by index modulo its size. Otherwise positions are offset diagonally by the
 * radius, and spawn directions are drawn at random. parseCircle builds the settings from XML,
 * registers the emitter with the engine and then hands it to Emitter2.parseCommon.
 */
package com.torletro.cesar.media.particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;

public class CircleEmitter extends Emitter {

    private static final String tag = CircleEmitter.class.getSimpleName();

    protected CircleSettings settings;

    /**
     * Copied from settings at construction, so later changes to settings do not switch modes.
     */
    private boolean edgeOnly;
    private float radius;

    public ArrayList<Vectors.Vector3> points;

    protected static final class CircleSettings extends Emitter.Settings {
        public boolean edgeOnly = true;
        public float radius;
    }

    private CircleEmitter(String emitterName, CircleSettings sets, Random rnd) {
        super(emitterName, EmitterType.circle, sets, rnd);

        settings = sets;
        edgeOnly = settings.edgeOnly;
        radius = settings.radius;

        points = new ArrayList<Vectors.Vector3>();
    }

    @Override
    protected Settings getSettings() {
        return settings;
    }

    @Override
    public final void setAspectRatio(int width, int height) {
        super.setAspectRatio(width, height);

        // Only edge mode uses the cache, and clearing it first keeps one entry per segment after
        // repeated calls. Angles start at emitAngle and cover 2 * emitRange in segment equal
        // steps; with angle 0, range 180 and segment 4 they are 0, 90, 180 and 270 degrees.
        if ((segment > 0) && edgeOnly) {
            points.clear();
            for (int i=0; i<segment; ++i) {
                float angle = emitAngle + (2f * emitRange) * ((float)(i % segment) / (float)segment);
                Vectors.Vector3 dir = directionFromAngle(angle);
                dir.scaleY(aspectRatio);
                points.add(dir);
            }
        }
    }

    @Override
    public final Vectors.Position getPosition(int index) {
        Vectors.Position point;
        if (edgeOnly) {
            // Edge mode needs setAspectRatio to have filled points; with an empty list, index % 0
            // throws ArithmeticException.
            index = index % points.size();
            // Copies the cached direction so that scaling by the radius leaves points unchanged;
            // direction (1, 0, 0) with radius 0.2 moves the curve position 0.2 along x.
            Vectors.Vector3 dir = new Vectors.Vector3(points.get(index));
            float len = radius;
            dir.scale(len);
            point = curvePosition();
            point.add(dir);
        } else {
            // Without the edge cache, the point is shifted by radius on both x and y.
            point = curvePosition();
            point.offset(radius, radius);
        }
        return point;
    }

    @Override
    public final Vectors.Vector3 spawnPosition(int index) {
        Vectors.Vector3 dir;
        if (edgeOnly) {
            index = index % points.size();
            // Returns the cached vector itself, so a caller that modifies it changes points for
            // later calls.
            dir = points.get(index);
        } else {
            // Picks uniformly within emitAngle plus or minus emitRange, whatever the sequential
            // flag says.
            float angle = emitAngle + ((-1f + random.nextFloat() * 2f) * emitRange);
            dir = directionFromAngle(angle);
            dir.scaleY(aspectRatio);
        }
        return dir;
    }

    @Override
    public final void release() {
        super.release();
        points.clear();
    }

    public static void parseCircle(Element root, String emitterName, ParticleEngine pg) {
        CircleSettings sets = new CircleSettings();
        parseSettings(root, sets);

        // Expects an EmitterAttribExt element. IsEdgeOnly is an integer where non-zero means true,
        // and missing attributes keep the defaults: edgeOnly true and radius 0.
        Element element = (Element) root.getElementsByTagName("EmitterAttribExt").item(0);

        String value = element.getAttribute("IsEdgeOnly");
        if (! TextUtils.isEmpty(value)) {
            sets.edgeOnly = (0 != Integer.parseInt(value)) ? true : false;
        }

        value = element.getAttribute("Radius");
        if (! TextUtils.isEmpty(value)) {
            sets.radius = Float.parseFloat(value);
        }

        CircleEmitter circle = new CircleEmitter(emitterName, sets, pg.random);
        pg.addEffect(circle);
        Emitter2.parseCommon(root, circle);
    }

}   // end of class CircleEmitter.
