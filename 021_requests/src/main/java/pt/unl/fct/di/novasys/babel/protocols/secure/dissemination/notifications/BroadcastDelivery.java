package pt.unl.fct.di.novasys.babel.protocols.secure.dissemination.notifications;

import java.sql.Timestamp;

import pt.unl.fct.di.novasys.babel.protocols.secure.membership.Peer;

/**
 * A broadcast delivery whose origin is known by identity as well as by address. It keeps the plain
 * delivery's ID, so subscribers of plain deliveries receive it too.
 */
public class BroadcastDelivery extends pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery {

    private final Peer origin;

    public BroadcastDelivery(Peer origin, byte[] payload, Timestamp timestamp) {
        super(origin.getHost(), payload, timestamp);
        this.origin = origin;
    }

    public Peer getOrigin() {
        return origin;
    }
}
