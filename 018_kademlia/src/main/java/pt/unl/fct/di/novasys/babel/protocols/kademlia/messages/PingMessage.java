/*
 * Liveness probe whose only content is the sender's PeerInfo. The serializer writes just that
 * record, and deserialize rebuilds the message from it.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;
import pt.unl.fct.di.novasys.network.ISerializer;

public class PingMessage extends ProtoMessage implements KademliaMessage {
    /**
     * This code tells a ping apart from PongMessage, which has the same one-field body.
     */
    public static final short MSG_CODE = 0x1325;

    private final PeerInfo info;

    public PingMessage(PeerInfo info) {
        super(MSG_CODE);
        this.info = info;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return info;
    }

    /** Wire order: sender PeerInfo. */
    public static final ISerializer<PingMessage> serializer = new ISerializer<PingMessage>() {
        @Override
        public void serialize(PingMessage msg, ByteBuf out) throws IOException {
            PeerInfo.serializer.serialize(msg.info, out);
        }

        @Override
        public PingMessage deserialize(ByteBuf in) throws IOException {
            // There are no other fields, so the single PeerInfo read consumes the whole body.
            return new PingMessage(PeerInfo.serializer.deserialize(in));
        }
    };
}
