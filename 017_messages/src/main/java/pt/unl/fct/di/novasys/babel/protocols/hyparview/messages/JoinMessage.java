package pt.unl.fct.di.novasys.babel.protocols.hyparview.messages;

import io.netty.buffer.ByteBuf;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Sent by a new node to its contact to join the overlay. The sender is the new node.
 */
public class JoinMessage extends ProtoMessage {

    public final static short MSG_CODE = 410;

    public JoinMessage() {
        super(MSG_CODE);
    }

    @Override
    public String toString() {
        return "JoinMessage";
    }

    public static final ISerializer<JoinMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(JoinMessage m, ByteBuf out) {
        }

        @Override
        public JoinMessage deserialize(ByteBuf in) {
            return new JoinMessage();
        }
    };
}
