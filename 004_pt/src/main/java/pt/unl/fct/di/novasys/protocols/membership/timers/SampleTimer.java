/*
 * A timer without payload, identified by TIMER_ID; clone returns this same instance instead of
 * building a new one.
 */
package pt.unl.fct.di.novasys.protocols.membership.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class SampleTimer extends ProtoTimer {

    public final static short TIMER_ID = 105;

    public SampleTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }

    @Override
    public String toString() {
        return "SampleTimer{}";
    }
}
