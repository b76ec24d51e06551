/*
 * Wraps a lookup for the peers nearest a node id as a Babel message. It carries the searched id, a
 * session id and the sender's PeerInfo. The session id is also carried by KClosestMessage and
 * FoundValueMessage. The static serializer writes these fields to a Netty ByteBuf, and deserialize
 * reads them back in that same order, so the two methods must change together.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.utils.SerializationUtils;
import pt.unl.fct.di.novasys.network.ISerializer;

public class FindNodeMessage extends ProtoMessage implements KademliaMessage {
    /**
     * Code handed to ProtoMessage to identify this message type; each message in this package uses
     * its own value.
     */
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

    /** Wire order: node id, session id, sender PeerInfo. */
    public static final ISerializer<FindNodeMessage> serializer = new ISerializer<FindNodeMessage>() {
        @Override
        public void serialize(FindNodeMessage msg, ByteBuf out) throws IOException {
            SerializationUtils.writeBigInteger(msg.nodeId, out);
            SerializationUtils.writeUUID(msg.sessionId, out);
            PeerInfo.serializer.serialize(msg.info, out);
        }

        @Override
        public FindNodeMessage deserialize(ByteBuf in) throws IOException {
            BigInteger nodeId = SerializationUtils.readBigInteger(in);
            UUID sessionId = SerializationUtils.readUUID(in);
            // The PeerInfo is still read after the id and the UUID, because those two reads happen
            // in earlier statements; this matches the order serialize writes.
            return new FindNodeMessage(nodeId, sessionId, PeerInfo.serializer.deserialize(in));
        }
    };
}
