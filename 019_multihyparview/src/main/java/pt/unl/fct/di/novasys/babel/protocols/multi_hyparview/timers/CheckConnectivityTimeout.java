/*
 * Stateless timer type for the connectivity check, identified only by its id.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class CheckConnectivityTimeout extends ProtoTimer {

    public static final short TIMER_ID = 201;

    public CheckConnectivityTimeout() {
        super(TIMER_ID);
    }

    /**
     * Returns the same instance; the timer has no fields, so a copy would hold nothing more.
     */
    @Override
    public ProtoTimer clone() {
        return this;
    }
}
