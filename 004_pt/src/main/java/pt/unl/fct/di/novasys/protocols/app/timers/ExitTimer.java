/*
 * One-shot timer that ends the cooldown, after which DisseminationApp logs the collected states
 * and exits the process.
 */
package pt.unl.fct.di.novasys.protocols.app.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class ExitTimer extends ProtoTimer {
    public static final short TIMER_ID = 302;

    public ExitTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        // No fields are held, so the same instance stands in for a copy.
        return this;
    }

    @Override
    public String toString() {
        return "ExitTimer{}";
    }
}
