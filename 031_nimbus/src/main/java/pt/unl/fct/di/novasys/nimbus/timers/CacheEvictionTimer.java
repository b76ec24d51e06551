/*
 * Defines a Babel timer with code 620 that carries no payload, so every firing looks the same to
 * its handler.
 */
package pt.unl.fct.di.novasys.nimbus.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class CacheEvictionTimer extends ProtoTimer {
    public static final short TIMER_CODE = 620;

    public CacheEvictionTimer() {
        super(TIMER_CODE);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
