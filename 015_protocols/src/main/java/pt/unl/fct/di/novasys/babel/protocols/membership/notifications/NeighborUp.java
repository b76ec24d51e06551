/*
 * Notification 401 holding the host of a neighbor that joined. The host is set once in the
 * constructor, returned as given by getPeer, and printed by toString.
 */
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Raised by a membership protocol when a peer joins its view.
 */
public class NeighborUp extends ProtoNotification {

    /**
     * NeighborDown uses 402, the paired leave event.
     */
    public static final short NOTIFICATION_ID = 401;

    private final Host peer;

    public NeighborUp(Host peer) {
        super(NOTIFICATION_ID);
        this.peer = peer;
    }

    public Host getPeer() {
        return peer;
    }

    @Override
    public String toString() {
        return "NeighborUp{peer=" + peer + "}";
    }
}
