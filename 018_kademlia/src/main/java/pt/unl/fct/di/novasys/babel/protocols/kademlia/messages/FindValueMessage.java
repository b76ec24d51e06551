/*
 * Wraps a request for the value stored under a key as a Babel message, with a session id and the
 * sender's PeerInfo. Its layout matches FindNodeMessage except that the first field is a key
 * rather than a node id. The serializer and deserialize walk the fields in one fixed order, so a
 * change to either must be mirrored in the other.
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

public class FindValueMessage extends ProtoMessage implements KademliaMessage {

    /**
     * This code lets the receiver tell a value lookup apart from a node lookup, whose body has the
     * same shape.
     */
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

    /** Wire order: key, session id, sender PeerInfo. */
    public static final ISerializer<FindValueMessage> serializer = new ISerializer<FindValueMessage>() {
        @Override
        public void serialize(FindValueMessage msg, ByteBuf out) throws IOException {
            SerializationUtils.writeBigInteger(msg.key, out);
            SerializationUtils.writeUUID(msg.sessionId, out);
            PeerInfo.serializer.serialize(msg.info, out);
        }

        @Override
        public FindValueMessage deserialize(ByteBuf in) throws IOException {
            BigInteger key = SerializationUtils.readBigInteger(in);
            UUID sessionId = SerializationUtils.readUUID(in);
            // The PeerInfo is read last, after the key and the UUID, matching where serialize
            // wrote it.
            return new FindValueMessage(key, sessionId, PeerInfo.serializer.deserialize(in));
        }
    };
}
