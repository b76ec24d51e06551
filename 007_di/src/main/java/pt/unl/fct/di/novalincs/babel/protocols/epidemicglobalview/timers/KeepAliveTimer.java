/*
 * Babel timer with id 452 that carries no data. clone returns this same instance, since there are
 * no fields to copy.
 */
package pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic re-announcement that this node is alive.
 */
public class KeepAliveTimer extends ProtoTimer {

    public static final short TIMER_ID = 452;

    public KeepAliveTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
