package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Asks the monitor protocol for this node's data, answered with a CollectDataNotification.
 */
public class MonitorDataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 2602;

    public MonitorDataRequest() {
        super(REQUEST_ID);
    }
}
