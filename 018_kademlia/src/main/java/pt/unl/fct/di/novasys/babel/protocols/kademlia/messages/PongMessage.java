/*
 * Counterpart of PingMessage with the same one-field body, the sender's PeerInfo. The serializer
 * writes only that record, and deserialize rebuilds the message from it.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.messages;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;
import pt.unl.fct.di.novasys.network.ISerializer;

public class PongMessage extends ProtoMessage implements KademliaMessage {

    /**
     * This code is what separates this message from PingMessage on the wire, since both bodies are
     * identical.
     */
    public static final short MSG_CODE = 0x134D;

    private final PeerInfo info;

    public PongMessage( PeerInfo info) {
        super(MSG_CODE);
        this.info = info;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return info;
    }

    /** Wire order: sender PeerInfo. */
    public static final ISerializer<PongMessage> serializer = new ISerializer<PongMessage>() {
        @Override
        public void serialize(PongMessage msg, ByteBuf out) throws IOException {
            PeerInfo.serializer.serialize(msg.info, out);
        }

        @Override
        public PongMessage deserialize(ByteBuf in) throws IOException {
            // The single PeerInfo read consumes the whole body.
            return new PongMessage(PeerInfo.serializer.deserialize(in));
        }
    };
}
