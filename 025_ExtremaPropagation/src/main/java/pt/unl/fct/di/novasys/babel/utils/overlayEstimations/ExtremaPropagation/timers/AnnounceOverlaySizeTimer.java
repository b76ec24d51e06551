package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic timer on which a converged node announces its overlay size estimate.
 */
public class AnnounceOverlaySizeTimer extends ProtoTimer {

    public static final short TimerCode = 2319;

    public AnnounceOverlaySizeTimer() {
        super(TimerCode);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
