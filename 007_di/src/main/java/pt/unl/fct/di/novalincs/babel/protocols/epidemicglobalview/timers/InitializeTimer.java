package pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Fires once, some time after the first neighbour appears, to start announcing this node.
 */
public class InitializeTimer extends ProtoTimer {

    public static final short TIMER_ID = 451;

    public InitializeTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
