package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic resend of the buffered deltas the replicas have not acknowledged.
 */
public class DeltaPropagationTimer extends ProtoTimer {

    public static final short TIMER_ID = 761;

    public DeltaPropagationTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
