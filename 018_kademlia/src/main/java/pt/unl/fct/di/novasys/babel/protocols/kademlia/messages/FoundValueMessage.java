package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;

/**
 * Answer carrying the stored bytes for a lookup. It has no PeerInfo, so it does not implement
 * KademliaMessage.
 */
public class FoundValueMessage extends ProtoMessage {
    public static final short MSG_CODE = 0x125E;

    private final byte[] data;
    private UUID sessionId;

    public FoundValueMessage(byte[] data, UUID sessionId) {
        super(MSG_CODE);
        this.data = data;
        this.sessionId = sessionId;
    }

    public byte[] getData() {
        return data;
    }

    public UUID getSessionId() {
        return sessionId;
    }
}
