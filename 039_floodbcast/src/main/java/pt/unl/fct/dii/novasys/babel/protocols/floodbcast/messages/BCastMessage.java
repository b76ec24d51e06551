/*
 * Wraps a payload for flooding and moves it on the wire through the static serializer. The mid,
 * timestamp, sender, payload and protocol id are fixed at creation. Only the hop count changes,
 * through incrementHopCount, and clone gives each relay its own counter while reusing the rest.
 */
package pt.unl.fct.dii.novasys.babel.protocols.floodbcast.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A flooded payload. The mid, drawn when the message is created, identifies it on every node; the
 * hop count grows by one on each relay.
 */
public class BCastMessage extends ProtoMessage implements Cloneable {

    public static final short MSG_CODE = 501;

    private final UUID mid;
    private final Timestamp timestamp;
    private final Host sender;
    private final byte[] payload;
    private final short protoId;
    private short hopCount;

    /**
     * A new broadcast gets a fresh random mid and hop count 0; relayed copies come from clone or
     * deserialize, which keep the mid.
     */
    public BCastMessage(Timestamp timestamp, Host sender, byte[] payload, short protoId) {
        this(UUID.randomUUID(), timestamp, sender, payload, protoId, (short) 0);
    }

    private BCastMessage(UUID mid, Timestamp timestamp, Host sender, byte[] payload, short protoId, short hopCount) {
        super(MSG_CODE);
        this.mid = mid;
        this.timestamp = timestamp;
        this.sender = sender;
        this.payload = payload;
        this.protoId = protoId;
        this.hopCount = hopCount;
    }

    public UUID getMID() {
        return mid;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    /** The node the broadcast started at. */
    public Host getSender() {
        return sender;
    }

    public byte[] getPayload() {
        return payload;
    }

    public short getProtoId() {
        return protoId;
    }

    public short getHopCount() {
        return hopCount;
    }

    /**
     * Pre-increment, so the new value is returned, e.g. 0 gives 1; as a short it wraps from 32767
     * to -32768.
     */
    public short incrementHopCount() {
        return ++hopCount;
    }

    /** Same mid and contents, with its own hop count. */
    @Override
    public BCastMessage clone() {
        // The payload array and timestamp are passed by reference, so the clone shares them with
        // this message.
        return new BCastMessage(mid, timestamp, sender, payload, protoId, hopCount);
    }

    @Override
    public String toString() {
        return "BCastMessage{mid=" + mid + ", sender=" + sender + ", hopCount=" + hopCount + ", payload size=" + payload.length + "}";
    }

    public static final ISerializer<BCastMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(BCastMessage m, ByteBuf out) throws IOException {
            // Layout: mid as two longs (16 bytes), time in ms (8), the Host, protoId (2), hopCount
            // (2), payload length (4), then the payload bytes; deserialize reads them in the same
            // order.
            out.writeLong(m.mid.getMostSignificantBits());
            out.writeLong(m.mid.getLeastSignificantBits());
            // getTime keeps milliseconds only, so any sub-millisecond nanos of the Timestamp do
            // not survive the trip.
            out.writeLong(m.timestamp.getTime());
            Host.serializer.serialize(m.sender, out);
            out.writeShort(m.protoId);
            out.writeShort(m.hopCount);
            out.writeInt(m.payload.length);
            out.writeBytes(m.payload);
        }

        @Override
        public BCastMessage deserialize(ByteBuf in) throws IOException {
            UUID mid = new UUID(in.readLong(), in.readLong());
            Timestamp timestamp = new Timestamp(in.readLong());
            Host sender = Host.serializer.deserialize(in);
            short protoId = in.readShort();
            short hopCount = in.readShort();
            int size = in.readInt();
            // Checked before allocating, so a negative or oversized length from the wire gives an
            // IOException instead of a huge array or a read past the buffer.
            if (size < 0 || size > in.readableBytes())
                throw new IOException("Invalid payload size: " + size);
            byte[] payload = new byte[size];
            in.readBytes(payload);
            return new BCastMessage(mid, timestamp, sender, payload, protoId, hopCount);
        }
    };
}
