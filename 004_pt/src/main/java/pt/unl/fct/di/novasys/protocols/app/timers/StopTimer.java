/*
 * One-shot timer that ends the sending phase, after which the periodic timer is cancelled and the
 * cooldown begins.
 */
package pt.unl.fct.di.novasys.protocols.app.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class StopTimer extends ProtoTimer {
    public static final short TIMER_ID = 304;

    public StopTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        // Carries only its id, so handing back this instance is enough.
        return this;
    }

    @Override
    public String toString() {
        return "StopTimer{}";
    }
}
