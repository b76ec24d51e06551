package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Triggered by the monitor protocol in answer to a MonitorDataRequest, with this node's data.
 */
public class CollectDataNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 2770;

    private final byte[] data;

    public CollectDataNotification(byte[] data) {
        super(NOTIFICATION_ID);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
