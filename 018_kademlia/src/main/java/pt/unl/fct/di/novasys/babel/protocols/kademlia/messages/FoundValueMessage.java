/*
 * Returns the bytes found by a value lookup together with that lookup's session id, encoded to and
 * from a Netty ByteBuf. Unlike the request messages it carries no PeerInfo, so it does not
 * implement KademliaMessage.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.io.IOException;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.utils.SerializationUtils;
import pt.unl.fct.di.novasys.network.ISerializer;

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

    /** Wire order: data, session id. */
    public static final ISerializer<FoundValueMessage> serializer = new ISerializer<FoundValueMessage>() {
        @Override
        public void serialize(FoundValueMessage msg, ByteBuf out) throws IOException {
            SerializationUtils.writeBytes(msg.data, out);
            SerializationUtils.writeUUID(msg.sessionId, out);
        }

        @Override
        public FoundValueMessage deserialize(ByteBuf in) throws IOException {
            // Data must be read before the UUID because serialize writes the bytes first; swapping
            // the reads would misparse the buffer.
            byte[] data = SerializationUtils.readBytes(in);
            return new FoundValueMessage(data, SerializationUtils.readUUID(in));
        }
    };
}
