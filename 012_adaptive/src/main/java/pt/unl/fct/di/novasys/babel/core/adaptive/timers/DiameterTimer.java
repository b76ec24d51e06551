package pt.unl.fct.di.novasys.babel.core.adaptive.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic timer set up by adaptive membership protocols to estimate the overlay diameter.
 */
public class DiameterTimer extends ProtoTimer {

    public static final short TIMER_ID = 707;

    public DiameterTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
