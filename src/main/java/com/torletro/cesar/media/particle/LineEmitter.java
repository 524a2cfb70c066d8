/*
 * Places particles along a polyline read from Point elements, offset from the emitter's curve
 * position. parseLine parses the shared settings and then the points before construction, because
 * the constructor reads the point count to compute totalSegments. getPosition either steps along
 * the line by index when sequential or picks a random spot, then interpolates linearly within the
 * chosen line segment.
 */
package com.torletro.cesar.media.particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LineEmitter extends Emitter {

    private static final String tag = LineEmitter.class.getSimpleName();

    protected int pointCount = 0;
    /**
     * segment steps for each line segment, plus one; 10 steps over 3 points give 21.
     */
    protected int totalSegments = 0;

    protected LineSettings settings;

    protected static final class LineSettings extends Emitter.Settings {
        public ArrayList<Vectors.Vector3> points = null;
    }

    private LineEmitter(String emitterName, LineSettings sets, Random rnd) {
        super(emitterName, EmitterType.line, sets, rnd);

        settings = sets;
        pointCount = settings.points.size();
        totalSegments = segment * (pointCount-1) + 1;
    }

    @Override
    protected Settings getSettings() {
        return settings;
    }

    @Override
    public final Vectors.Position getPosition(int index) {
        // With no points, only the curve position is returned; with one point, that point is a
        // fixed offset.
        Vectors.Position point = curvePosition();

        if (1 == pointCount) {
            Vectors.Vector3 position = settings.points.get(0);
            point.add(position);
        } else if (pointCount > 1) {
            // progress runs from 0 to 1 along the whole line; in sequential mode, index 0 maps to
            // the start.
            float progress = sequential ?
                (float)index / (float)totalSegments
                : random.nextFloat();
            float step = 1f / (float)(pointCount - 1);
            // Example with 3 points and progress 0.6: step is 0.5, lineIndex is 1 and
            // interpolation is 0.2, so the point lies a fifth of the way from point 1 to point 2.
            int lineIndex = (int)(progress * (pointCount - 1));
            float interpolation = (progress - lineIndex * step) / step;

            Vectors.Vector3 pointA = settings.points.get(lineIndex);
            Vectors.Vector3 pointB = settings.points.get(lineIndex+1);

            float x = pointA.x + (pointB.x - pointA.x) * interpolation;
            float y = pointA.y + (pointB.y - pointA.y) * interpolation;
            float z = pointA.z + (pointB.z - pointA.z) * interpolation;
            Vectors.Vector3 position = new Vectors.Vector3(x, y, z);
            point.add(position);
        }
        return point;
    }

    @Override
    public final void release() {
        super.release();
        // Empties the parsed point list after the base class has released particles and curve
        // points.
        settings.points.clear();
    }

    public static void parseLine(Element root, String emitterName, ParticleEngine pg) {
        LineSettings settings = new LineSettings();
        // The list is created before parsing so that parsePoints can append to it.
        settings.points = new ArrayList<Vectors.Vector3>();
        parseSettings(root, settings);
        parsePoints(root, settings);

        LineEmitter line = new LineEmitter(emitterName, settings, pg.random);
        pg.addEffect(line);
        Emitter2.parseCommon(root, line);
    }

    private static void parsePoints(Element root, LineSettings settings) {
        // Collects every descendant Point element in document order; a missing X, Y or Z is taken
        // as 0.
        NodeList points = root.getElementsByTagName("Point");
        for (int i = 0; i < points.getLength(); ++i) {
            Element point = (Element) points.item(i);
            String value;

            float x;
            value = point.getAttribute("X");
            if (TextUtils.isEmpty(value)) {
                x = 0f;
            } else {
                x = Float.parseFloat(value);
            }

            float y;
            value = point.getAttribute("Y");
            if (TextUtils.isEmpty(value)) {
                y = 0f;
            } else {
                y = Float.parseFloat(value);
            }

            float z;
            value = point.getAttribute("Z");
            if (TextUtils.isEmpty(value)) {
                z = 0f;
            } else {
                z = Float.parseFloat(value);
            }

            Vectors.Vector3 pos = new Vectors.Vector3(x, y, z);
            settings.points.add(pos);
        }
    }

}   // end of class LineEmitter.
