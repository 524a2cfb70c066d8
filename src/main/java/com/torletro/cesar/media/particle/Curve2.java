package com.torletro.cesar.media.particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Path of an emitter: a start position and the points it moves through, each with its time
 * (0..1) and Bezier handles.
 */
public final class Curve2 {
    public static final class CurvePoint {
        public float x;
        public float y;
        public float time;
        public float inX;
        public float inY;
        public float outX;
        public float outY;
    }

    public final Vectors.Position start;
    public final List<CurvePoint> points;

    public Curve2(Vectors.Position start, ArrayList<CurvePoint> points) {
        this.start = start;
        this.points = points != null ? points : new ArrayList<CurvePoint>();
    }

    /**
     * Reads the CurvePoint elements (X, Y, Time, InX, InY, OutX, OutY; absent ones are 0) in
     * document order.
     */
    public static ArrayList<CurvePoint> parseCurve(Element root) {
        ArrayList<CurvePoint> points = new ArrayList<CurvePoint>();
        NodeList nodes = root.getElementsByTagName("CurvePoint");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            CurvePoint p = new CurvePoint();
            p.x = attribute(e, "X");
            p.y = attribute(e, "Y");
            p.time = attribute(e, "Time");
            p.inX = attribute(e, "InX");
            p.inY = attribute(e, "InY");
            p.outX = attribute(e, "OutX");
            p.outY = attribute(e, "OutY");
            points.add(p);
        }
        return points;
    }

    private static float attribute(Element e, String name) {
        String value = e.getAttribute(name);
        return TextUtils.isEmpty(value) ? 0.0f : Float.parseFloat(value);
    }
}
