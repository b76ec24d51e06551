/*
 * Holds a single yes/no answer. It is written on the wire as one boolean byte and read back into a
 * new instance.
 */
package pt.unl.fct.di.novasys.babel.protocols.hyparview.messages;

import io.netty.buffer.ByteBuf;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Answer to a NeighborRequestMessage.
 */
public class NeighborReplyMessage extends ProtoMessage {

    public final static short MSG_CODE = 414;

    /**
     * True when the sender took the requester into its view. It is fixed at construction and is
     * the only state besides the message code.
     */
    private final boolean accepted;

    public NeighborReplyMessage(boolean accepted) {
        super(MSG_CODE);
        this.accepted = accepted;
    }

    public boolean wasAccepted() {
        return accepted;
    }

    @Override
    public String toString() {
        return "NeighborReplyMessage{accepted=" + accepted + "}";
    }

    /**
     * Netty's writeBoolean emits one byte (1 or 0), and readBoolean treats any non-zero byte as
     * true.
     */
    public static final ISerializer<NeighborReplyMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(NeighborReplyMessage m, ByteBuf out) {
            out.writeBoolean(m.accepted);
        }

        @Override
        public NeighborReplyMessage deserialize(ByteBuf in) {
            return new NeighborReplyMessage(in.readBoolean());
        }
    };
}
