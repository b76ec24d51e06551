package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.requests;

import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Asks the monitor protocol to aggregate the data collected from this node and its children,
 * answered with a ReceiveAggregatedDataNotification.
 */
public class AggregateDataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 2603;

    private final Set<byte[]> data;

    public AggregateDataRequest(Set<byte[]> data) {
        super(REQUEST_ID);
        // Copied here, on MON-Collect's thread, since MON-Collect keeps adding late COLLECTs to its set.
        this.data = new HashSet<>(data);
    }

    public Set<byte[]> getData() {
        return data;
    }
}
