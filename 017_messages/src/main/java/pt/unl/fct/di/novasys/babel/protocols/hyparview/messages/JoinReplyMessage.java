/*
 * Carries no data at all. Its serializer writes nothing and reads nothing, so only the message
 * type tells the receiver anything.
 */
package pt.unl.fct.di.novasys.babel.protocols.hyparview.messages;

import io.netty.buffer.ByteBuf;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Tells the receiver that the sender has added it to its active view.
 */
public class JoinReplyMessage extends ProtoMessage {

    public final static short MSG_CODE = 411;

    public JoinReplyMessage() {
        super(MSG_CODE);
    }

    @Override
    public String toString() {
        return "JoinReplyMessage";
    }

    /**
     * The body is empty on the wire, so deserialize consumes no bytes and just returns a new
     * instance.
     */
    public static final ISerializer<JoinReplyMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(JoinReplyMessage m, ByteBuf out) {
        }

        @Override
        public JoinReplyMessage deserialize(ByteBuf in) {
            return new JoinReplyMessage();
        }
    };
}
