package com.torletro.cesar.media.particle;

/**
 * How an emitter releases its particles.
 */
public final class Emission {
    public enum EmissionMode {
        /**
         * One particle each period while the emitter is active, up to the particle count.
         */
        DEFAULT
    }

    private Emission() {
    }
}
