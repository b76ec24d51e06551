/*
 * Timer with fixed ID 351 for anti-entropy rounds; it holds no state, so clone hands back the same
 * instance.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.server.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class AntiEntropyTimer extends ProtoTimer {

    public static final short TIMER_ID = 351;

    public AntiEntropyTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
