/*
 * One-shot timer that ends the preparation delay and starts the sending phase. Its id must stay
 * unique among the application's timers.
 */
package pt.unl.fct.di.novasys.protocols.app.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class StartTimer extends ProtoTimer {
    public static final short TIMER_ID = 303;

    public StartTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        // Returns the same object, since there is no state to copy.
        return this;
    }

    @Override
    public String toString() {
        return "StartTimer{}";
    }
}
