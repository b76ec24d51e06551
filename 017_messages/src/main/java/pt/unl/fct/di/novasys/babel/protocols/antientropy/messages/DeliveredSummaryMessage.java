/*
 * Carries a set of message UUIDs: AntiEntropy builds it from its recent deliveries, and the
 * receiver tests ids with contains. On the wire it is a 4-byte count followed by 16 bytes per id,
 * high bits first.
 */
package pt.unl.fct.di.novasys.babel.protocols.antientropy.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * The ids of the messages the sender delivered recently.
 */
public class DeliveredSummaryMessage extends ProtoMessage {

    public final static short MSG_CODE = 1611;

    /**
     * Stored by reference; AntiEntropy passes in a fresh copy, so its own map can keep changing.
     */
    private final Set<UUID> delivered;

    public DeliveredSummaryMessage(Set<UUID> delivered) {
        super(MSG_CODE);
        this.delivered = delivered;
    }

    public boolean contains(UUID mid) {
        return delivered.contains(mid);
    }

    public int size() {
        return delivered.size();
    }

    @Override
    public String toString() {
        return "DeliveredSummaryMessage{size=" + delivered.size() + "}";
    }

    public static final ISerializer<DeliveredSummaryMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(DeliveredSummaryMessage m, ByteBuf out) {
            out.writeInt(m.delivered.size());
            // Ids are written in the set's iteration order, which the receiver does not rely on.
            for (UUID mid : m.delivered)
                out.writeLong(mid.getMostSignificantBits()).writeLong(mid.getLeastSignificantBits());
        }

        @Override
        public DeliveredSummaryMessage deserialize(ByteBuf in) throws IOException {
            int size = in.readInt();
            // Each id needs 16 bytes, so a count above readableBytes/16 is rejected before
            // allocating; with 40 bytes left, at most 2 ids fit.
            if (size < 0 || size > in.readableBytes() / 16)
                throw new IOException("Invalid summary size: " + size);
            Set<UUID> delivered = new HashSet<>(size);
            for (int i = 0; i < size; i++)
                delivered.add(new UUID(in.readLong(), in.readLong()));
            return new DeliveredSummaryMessage(delivered);
        }
    };
}
