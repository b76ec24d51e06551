package pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications;

import java.sql.Timestamp;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Delivers a broadcast payload to the local protocols, together with its origin and the time it
 * was sent.
 */
public class BroadcastDelivery extends ProtoNotification {

    public static final short NOTIFICATION_ID = 501;

    private final Host sender;
    private final byte[] payload;
    private final Timestamp timestamp;

    public BroadcastDelivery(Host sender, byte[] payload, Timestamp timestamp) {
        super(NOTIFICATION_ID);
        this.sender = sender;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    public Host getSender() {
        return sender;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "BroadcastDelivery{sender=" + sender + ", payload size=" + payload.length + ", timestamp=" + timestamp + "}";
    }
}
