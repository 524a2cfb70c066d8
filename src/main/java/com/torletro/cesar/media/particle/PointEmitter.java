/*
 * Emits every particle from the emitter's current curve position alone, ignoring the index.
 * parsePoint fills only the shared settings, registers the emitter with the engine and passes it
 * to Emitter2.parseCommon.
 */
package com.torletro.cesar.media.particle;

import java.util.Random;

import org.w3c.dom.Element;

public class PointEmitter extends Emitter {

    private static final String tag = PointEmitter.class.getSimpleName();

    protected PointSettings settings;

    protected static final class PointSettings extends Emitter.Settings {

    }

    private PointEmitter(String emitterName, PointSettings sets, Random rnd) {
        super(emitterName, EmitterType.point, sets, rnd);

        settings = sets;
    }

    @Override
    protected Settings getSettings() {
        return settings;
    }

    @Override
    public final Vectors.Position getPosition(int index) {
        // curvePosition builds a fresh Position, so callers may change it freely.
        Vectors.Position point = curvePosition();
        return point;
    }

    public static void parsePoint(Element root, String emitterName, ParticleEngine pg) {
        PointSettings sets = new PointSettings();
        parseSettings(root, sets);

        PointEmitter point = new PointEmitter(emitterName, sets, pg.random);
        pg.addEffect(point);
        Emitter2.parseCommon(root, point);
    }

}   // end of class PointEmitter.
