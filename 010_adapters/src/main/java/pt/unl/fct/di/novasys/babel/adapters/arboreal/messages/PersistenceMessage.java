/*
 * A Babel protocol message that carries only an operation ID, registered under message ID 403. Its
 * static serializer writes that ID to the network buffer as a single long and reads it back into a
 * new message.
 */
package pt.unl.fct.di.novasys.babel.adapters.arboreal.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

public class PersistenceMessage extends ProtoMessage {
    private final long opId;
    public static final short ID = 403;

    public final long getOpId() {
        return opId;
    }

    public PersistenceMessage(long opId) {
        super(ID);
        this.opId = opId;
    }

    public static ISerializer<? extends ProtoMessage> serializer = new ISerializer<PersistenceMessage>() {

        @Override
        public void serialize(PersistenceMessage msg, ByteBuf out) throws IOException {
            // The wire format is exactly one 8-byte long, and deserialize reads the same single
            // value, so the two methods must change together.
            out.writeLong(msg.getOpId());
        }

        @Override
        public PersistenceMessage deserialize(ByteBuf buff) throws IOException {
            long id = buff.readLong();

            return new PersistenceMessage(id);
        }
    };

}
