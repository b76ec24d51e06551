/*
 * Defines a stateless timer that the partial overlay protocol can schedule, identified by timer id
 * 401.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class AntiEntropyPartialOverlayTimer extends ProtoTimer {

    public static final short TIMER_ID = 401;

    public AntiEntropyPartialOverlayTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        // Returns this same instance instead of a copy, since the timer holds no fields of its
        // own.
        return this;
    }
}
