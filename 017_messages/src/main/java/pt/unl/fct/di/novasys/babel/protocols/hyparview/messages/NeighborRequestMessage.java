package pt.unl.fct.di.novasys.babel.protocols.hyparview.messages;

import io.netty.buffer.ByteBuf;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Asks the receiver to take the sender into its active view. A priority request (sent by a node with an empty active view) cannot be refused.
 */
public class NeighborRequestMessage extends ProtoMessage {

    public final static short MSG_CODE = 413;

    private final boolean priority;

    public NeighborRequestMessage(boolean priority) {
        super(MSG_CODE);
        this.priority = priority;
    }

    public boolean isPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "NeighborRequestMessage{priority=" + priority + "}";
    }

    public static final ISerializer<NeighborRequestMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(NeighborRequestMessage m, ByteBuf out) {
            out.writeBoolean(m.priority);
        }

        @Override
        public NeighborRequestMessage deserialize(ByteBuf in) {
            return new NeighborRequestMessage(in.readBoolean());
        }
    };
}
