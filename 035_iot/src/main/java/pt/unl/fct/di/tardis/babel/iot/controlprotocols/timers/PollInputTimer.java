package pt.unl.fct.di.tardis.babel.iot.controlprotocols.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Drives the periodic reads of the input devices.
 */
public class PollInputTimer extends ProtoTimer {

    public static final short TIMER_ID = 4001;

    public PollInputTimer() {
        super(TIMER_ID);
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
