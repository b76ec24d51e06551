package pt.unl.fct.di.novasys.babel.protocols.hyparview.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic timer of HyParView: refills the active view from the passive view and starts a
 * shuffle.
 */
public class ShuffleTimer extends ProtoTimer {

    public static final short TIMER_ID = 420;

    public ShuffleTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
