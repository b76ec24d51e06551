package pt.unl.fct.di.novasys.babel.utils.memebership.monitor.timer;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic timer of the MembershipMonitor: each firing logs the current view.
 */
public class MembershipCheckTimer extends ProtoTimer {

    public static final short TIMER_ID = 16671;

    public MembershipCheckTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
