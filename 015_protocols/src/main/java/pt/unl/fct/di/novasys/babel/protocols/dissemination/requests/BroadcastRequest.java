package pt.unl.fct.di.novasys.babel.protocols.dissemination.requests;

import java.sql.Timestamp;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Asks a disseminator to broadcast a payload. The request is stamped with the time it is made.
 */
public class BroadcastRequest extends ProtoRequest {

    public static final short REQUEST_ID = 501;

    private final Host sender;
    private final byte[] payload;
    private final short sourceProto;
    private final Timestamp timestamp;

    public BroadcastRequest(Host sender, byte[] payload, short sourceProto) {
        super(REQUEST_ID);
        this.sender = sender;
        this.payload = payload;
        this.sourceProto = sourceProto;
        this.timestamp = new Timestamp(System.currentTimeMillis());
    }

    public Host getSender() {
        return sender;
    }

    public byte[] getPayload() {
        return payload;
    }

    public short getSourceProto() {
        return sourceProto;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "BroadcastRequest{sender=" + sender + ", payload size=" + payload.length + ", sourceProto=" + sourceProto + "}";
    }
}
