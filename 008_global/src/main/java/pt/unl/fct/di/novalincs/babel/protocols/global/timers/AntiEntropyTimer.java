/*
 * Defines a timer type with a fixed code, whose clone hands back the same instance rather than a
 * copy.
 */
package pt.unl.fct.di.novalincs.babel.protocols.global.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class AntiEntropyTimer extends ProtoTimer {
    public final static short TimerCode = 461;

    public AntiEntropyTimer() {
        super(TimerCode);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
