package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.math.BigInteger;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;

/**
 * Network message asking a peer for nodes near nodeId. The sessionId ties the answer to one
 * lookup, and info describes the sender.
 */
public class FindNodeMessage extends ProtoMessage implements KademliaMessage {
    public static final short MSG_CODE = 0x1327;

    private UUID sessionId;
    private final BigInteger nodeId;
    private final PeerInfo info;

    public FindNodeMessage(BigInteger nodeId, UUID sessionId, PeerInfo info) {
        super(MSG_CODE);
        this.nodeId = nodeId;
        this.sessionId = sessionId;
        this.info = info;
    }

    public BigInteger getNodeId() {
        return nodeId;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return info;
    }

}
