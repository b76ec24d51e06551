/*
 * Defines a Babel timer with code 622 that carries no payload; clone returns this same instance.
 */
package pt.unl.fct.di.novasys.nimbus.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class StatePropagationTimer extends ProtoTimer {
    public static final short TIMER_CODE = 622;

    public StatePropagationTimer() {
        super(TIMER_CODE);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
