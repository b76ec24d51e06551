package pt.unl.fct.di.novasys.babel.utils.memebership.monitor.timer;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

/**
 * Periodic timer that carries the id of the adaptive protocol whose fields are to be checked.
 */
public class AdaptiveFieldsCheckTimer extends ProtoTimer {

    public static final short TIMER_ID = 16672;

    private final short protocolID;

    public AdaptiveFieldsCheckTimer(short protoId) {
        super(TIMER_ID);
        this.protocolID = protoId;
    }

    public short getProtocolID() {
        return protocolID;
    }

    @Override
    public ProtoTimer clone() {
        return this;
    }
}
