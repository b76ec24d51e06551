package pt.unl.fct.di.novasys.babel.core.adaptive.notifications;

import java.text.SimpleDateFormat;
import java.util.Date;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * This notification provides the estimated number of nodes in the peer-to-peer overlay network, as
 * computed by the given node.
 */
public class OverlaySize extends ProtoNotification {

    public static final short NOTIFICATION_ID = 701;

    private final Host node;
    private final long size;
    private final long timestamp;

    /**
     * Creates a new OverlaySize notification.
     * @param node The node that made the estimate.
     * @param size The estimated number of nodes in the overlay network.
     */
    public OverlaySize(Host node, long size) {
        super(NOTIFICATION_ID);
        this.node = node;
        this.size = size;
        timestamp = System.currentTimeMillis();
    }

    public Host getNode() {
        return node;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        String ts = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(timestamp));
        return ts + " | " + node + " estimates the overlay size to be around " + size + " nodes.";
    }
}
