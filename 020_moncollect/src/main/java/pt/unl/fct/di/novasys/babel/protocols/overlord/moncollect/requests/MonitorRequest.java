package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Starts a MON-Collect operation; only the overlord handles it. The result comes back as a
 * CollectNotification.
 */
public class MonitorRequest extends ProtoRequest {

    public static final short REQUEST_ID = 2601;

    public MonitorRequest() {
        super(REQUEST_ID);
    }
}
