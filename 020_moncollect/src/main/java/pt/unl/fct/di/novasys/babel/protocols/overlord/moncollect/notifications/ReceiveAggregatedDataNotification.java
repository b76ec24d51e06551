package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Triggered by the monitor protocol in answer to an AggregateDataRequest, with the aggregated data.
 */
public class ReceiveAggregatedDataNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 2771;

    private final byte[] data;

    public ReceiveAggregatedDataNotification(byte[] data) {
        super(NOTIFICATION_ID);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
