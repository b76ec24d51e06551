/*
 * Holds one delivery report (message UUID, send and receive timestamps, hop count and reporting
 * host) and a serializer for it. serialize writes two longs for the UUID, two long timestamps, an
 * int hop count and then the host through Host.serializer. deserialize reads the fields back in
 * the same order, so the two methods must change together.
 */
package pt.unl.fct.di.novasys.babel.utils.recordexporter.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * What a node reports when it receives a broadcast message: which message, when it was sent and
 * received, after how many hops, and at which node.
 */
public class ReceiveRecord {

    private final UUID messageId;
    private final long timestampSent;
    private final long timestampRecv;
    private final int hopCount;
    private final Host node;

    /**
     * No argument is checked; the values are stored exactly as given.
     */
    public ReceiveRecord(UUID messageId, long timestampSent, long timestampRecv, int hopCount, Host node) {
        this.messageId = messageId;
        this.timestampSent = timestampSent;
        this.timestampRecv = timestampRecv;
        this.hopCount = hopCount;
        this.node = node;
    }

    public UUID getMessageId() {
        return messageId;
    }

    public long getTimestampSent() {
        return timestampSent;
    }

    public long getTimestampRecv() {
        return timestampRecv;
    }

    public int getHopCount() {
        return hopCount;
    }

    public Host getNode() {
        return node;
    }

    @Override
    public String toString() {
        return "ReceiveRecord{" + messageId + ", sent=" + timestampSent + ", recv=" + timestampRecv + ", hops="
                + hopCount + ", node=" + node + '}';
    }

    /**
     * The fixed part is 16 bytes of UUID, 8 + 8 bytes of timestamps and 4 bytes of hops, 36 bytes
     * in all, followed by the variable-length host.
     */
    public static final ISerializer<ReceiveRecord> serializer = new ISerializer<>() {
        @Override
        public void serialize(ReceiveRecord r, ByteBuf out) throws IOException {
            out.writeLong(r.messageId.getMostSignificantBits());
            out.writeLong(r.messageId.getLeastSignificantBits());
            out.writeLong(r.timestampSent);
            out.writeLong(r.timestampRecv);
            out.writeInt(r.hopCount);
            Host.serializer.serialize(r.node, out);
        }

        @Override
        public ReceiveRecord deserialize(ByteBuf in) throws IOException {
            // Java evaluates arguments from left to right, so the first readLong supplies the most
            // significant bits, as written by serialize.
            UUID id = new UUID(in.readLong(), in.readLong());
            long sent = in.readLong();
            long recv = in.readLong();
            int hops = in.readInt();
            // The host is read last because it is last on the wire.
            return new ReceiveRecord(id, sent, recv, hops, Host.serializer.deserialize(in));
        }
    };
}
