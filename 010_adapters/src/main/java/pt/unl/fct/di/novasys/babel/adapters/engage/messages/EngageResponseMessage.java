/*
 * Carries an operation id, an optional vector clock and a byte payload as message 402. The
 * serializer writes a presence flag ahead of the clock, so a null clock round-trips as null, and
 * writes the payload length ahead of its bytes. deserialize reads in the same order and rejects a
 * length that is negative or larger than the remaining bytes.
 */
package pt.unl.fct.di.novasys.babel.adapters.engage.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.adapters.engage.utils.Clock;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * The Engage server's answer to an EngageRequestMessage: the data read (empty for writes) and,
 * when the server has one, the causal clock of the value.
 */
public class EngageResponseMessage extends ProtoMessage {
    public static final short ID = 402;

    private final long opId;
    private final Clock clock;
    /**
     * Must be non-null when serialized, since serialize reads data.length; writes answer with an
     * empty array.
     */
    private final byte[] data;

    public EngageResponseMessage(long opId, Clock clock, byte[] data) {
        super(ID);
        this.opId = opId;
        this.clock = clock;
        this.data = data;
    }

    public long getOpId() {
        return opId;
    }

    public Clock getClock() {
        return clock;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * [long opId][boolean has clock][clock][int length][data].
     */
    public static ISerializer<? extends ProtoMessage> serializer = new ISerializer<EngageResponseMessage>() {
        @Override
        public void serialize(EngageResponseMessage msg, ByteBuf out) throws IOException {
            out.writeLong(msg.opId);
            // Without a clock the message is 8 + 1 + 4 + n bytes. With one, the clock's own count
            // and entries sit between the flag and the length.
            out.writeBoolean(msg.clock != null);
            if (msg.clock != null)
                Clock.serializer.serialize(msg.clock, out);
            out.writeInt(msg.data.length);
            out.writeBytes(msg.data);
        }

        @Override
        public EngageResponseMessage deserialize(ByteBuf in) throws IOException {
            long opId = in.readLong();
            Clock clock = in.readBoolean() ? Clock.serializer.deserialize(in) : null;
            int length = in.readInt();
            // Checked before allocating, so a corrupt length cannot create a huge array or read
            // past the buffer.
            if (length < 0 || length > in.readableBytes())
                throw new IOException("Invalid data length: " + length);
            byte[] data = new byte[length];
            in.readBytes(data);
            return new EngageResponseMessage(opId, clock, data);
        }
    };
}
