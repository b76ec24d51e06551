package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Fires when the rounds have not converged in time; the current estimate is then announced anyway.
 */
public class ConvergenceTimeoutTimer extends ProtoTimer {

    public static final short TimerCode = 2318;

    public ConvergenceTimeoutTimer() {
        super(TimerCode);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
