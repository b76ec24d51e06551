/*
 * Carries no data: receiving it from an active neighbour makes HyParView move that sender to its
 * passive view and look for a replacement.
 */
package pt.unl.fct.di.novasys.babel.protocols.hyparview.messages;

import io.netty.buffer.ByteBuf;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Tells the receiver that the sender has removed it from its active view.
 */
public class DisconnectMessage extends ProtoMessage {

    public final static short MSG_CODE = 415;

    public DisconnectMessage() {
        super(MSG_CODE);
    }

    @Override
    public String toString() {
        return "DisconnectMessage";
    }

    /**
     * Serialize writes no bytes and deserialize reads none, so a bare message is rebuilt.
     */
    public static final ISerializer<DisconnectMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(DisconnectMessage m, ByteBuf out) {
        }

        @Override
        public DisconnectMessage deserialize(ByteBuf in) {
            return new DisconnectMessage();
        }
    };
}
