package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Ends a phase of a MON-Collect operation when some neighbours do not answer. objId names the
 * phase: the code of the message that started it (2701 SESSION, 2704 MONITOR).
 */
public class TimeoutTimer extends ProtoTimer {

    public static final short TIMER_ID = 2750;

    private final short objId;

    public TimeoutTimer(short objId) {
        super(TIMER_ID);
        this.objId = objId;
    }

    public short getObjId() {
        return objId;
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
