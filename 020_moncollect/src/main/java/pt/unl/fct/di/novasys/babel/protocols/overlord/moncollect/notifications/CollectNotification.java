package pt.unl.fct.di.novasys.babel.protocols.overlord.moncollect.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Triggered by the overlord MON-Collect when an operation completes, with the data aggregated over the whole tree.
 */
public class CollectNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 2772;

    private final byte[] data;

    public CollectNotification(byte[] data) {
        super(NOTIFICATION_ID);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
