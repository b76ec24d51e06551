/*
 * Timer whose periodic firing triggers each send in DisseminationApp. Its id must differ from
 * those of the other three timers, because handlers are registered by id.
 */
package pt.unl.fct.di.novasys.protocols.app.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class DisseminationTimer extends ProtoTimer {
    public static final short TIMER_ID = 301;

    public DisseminationTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        // Returns this instance rather than a copy, since the timer carries no state besides its
        // id.
        return this;
    }

    @Override
    public String toString() {
        return "DisseminationTimer{}";
    }
}
