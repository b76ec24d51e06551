package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.math.BigInteger;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

/**
 * Network message asking a peer for the value stored under key. The sessionId lets the answer be
 * matched to the lookup that sent it.
 */
public class FindValueMessage extends ProtoMessage implements KademliaMessage {

    public static final short MSG_CODE = 0x1332;

    private UUID sessionId;
    private final BigInteger key;
    private final PeerInfo info;

    public FindValueMessage(BigInteger key, UUID sessionId, PeerInfo info) {
        super(MSG_CODE);
        this.key = key;
        this.sessionId = sessionId;
        this.info = info;
    }

    public BigInteger getKey() {
        return key;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return info;
    }
}
