package pt.unl.fct.di.novasys.babel.protocols.antientropy.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic timer of AntiEntropy: each firing sends a summary to a random neighbour.
 */
public class AntiEntropyTimer extends ProtoTimer {

    public static final short TIMER_ID = 1612;

    public AntiEntropyTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
