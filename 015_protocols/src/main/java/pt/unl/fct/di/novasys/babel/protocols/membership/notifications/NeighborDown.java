/*
 * Notification 402 holding the host of a neighbor that left. The host is set once in the
 * constructor, returned as given by getPeer, and printed by toString.
 */
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Raised by a membership protocol when a peer leaves its view.
 */
public class NeighborDown extends ProtoNotification {

    /**
     * NeighborUp uses 401, so receivers can tell the two events apart by ID.
     */
    public static final short NOTIFICATION_ID = 402;

    private final Host peer;

    public NeighborDown(Host peer) {
        super(NOTIFICATION_ID);
        this.peer = peer;
    }

    public Host getPeer() {
        return peer;
    }

    @Override
    public String toString() {
        return "NeighborDown{peer=" + peer + "}";
    }
}
