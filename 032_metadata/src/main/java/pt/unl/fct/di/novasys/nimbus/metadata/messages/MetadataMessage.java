/*
 * A gossip-style protocol message carrying an opaque metadata payload tagged with a MetadataTypes
 * kind, along with the sending peer, a creation timestamp, a random UUID and a hop count. Both
 * public constructors copy the sender and payload, draw a fresh UUID and start the hop count at
 * zero. The static serializer writes every field in a fixed order, and deserialize reads them back
 * in that same order. It rebuilds the message through the private all-field constructor, so a
 * received message keeps the sender's UUID, timestamp and hop count.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class MetadataMessage extends ProtoMessage {

    public static final short MSG_CODE = 6001;

    private final UUID mid;
    private final Timestamp timestamp;
    private final Peer sender;
    private final byte[] payload;
    /**
     * Mutable so that each relay can bump it through incrementHopCount or setHopCount; it is the
     * only state besides protoID and metadataType that changes after construction.
     */
    private short hopCount;
    private short protoID;
    private MetadataTypes metadataType;

    public MetadataMessage(Peer s, MetadataTypes metadataType, byte[] p, short pID) {
        super(MSG_CODE);
        this.mid = UUID.randomUUID();
        this.timestamp = new Timestamp(System.currentTimeMillis());
        this.sender = s.clone();
        this.metadataType = metadataType;
        this.payload = p.clone();
        this.hopCount = 0;
        this.protoID = pID;
    }
    public MetadataMessage(Timestamp t, Peer s,MetadataTypes metadataType, byte[] p, short pID) {
        super(MSG_CODE);
        this.mid = UUID.randomUUID();
        // Builds a new Timestamp from the instant instead of keeping the caller's object. Later
        // changes to t therefore do not leak in. On the wire only getTime() milliseconds travel,
        // so any sub-millisecond nanos are lost after deserialization.
        this.timestamp = Timestamp.from(t.toInstant());
        this.sender = s.clone();
        this.metadataType = metadataType;
        this.payload = p.clone();
        this.hopCount = 0;
        this.protoID = pID;
    }

    /**
     * Used only by the deserializer: it keeps the received id and hop count instead of generating
     * new ones, and stores sender and payload without copying.
     */
    private MetadataMessage(UUID mid, long t, Peer s, MetadataTypes metadataType, byte[] p, short h, short pID) {
        super(MSG_CODE);
        this.mid = mid;
        this.timestamp = new Timestamp(t);
        this.sender = s;
        this.metadataType = metadataType;
        this.payload = p;
        this.hopCount = h;
        this.protoID = pID;
    }

    /**
     * Shallow copy: sender, timestamp and the payload array are shared with the original. The hop
     * count and protoID are copied by value, so changing them on the clone leaves the original
     * untouched.
     */
    private MetadataMessage(MetadataMessage m) {
        super(MSG_CODE);
        this.mid = m.mid;
        this.timestamp = m.timestamp;
        this.sender = m.sender;
        this.metadataType = m.metadataType;
        this.payload = m.payload;
        this.hopCount = m.hopCount;
        this.protoID = m.protoID;
    }

    @Override
    public MetadataMessage clone() {
        return new MetadataMessage(this);
    }

    public UUID getMID() {
        return mid;
    }

    public short getHopCount() {
        return hopCount;
    }

    public void setHopCount(short hopCount) {
        this.hopCount = hopCount;
    }

    public short getProtoID() {
        return protoID;
    }

    public void setProtoID(short protoID) {
        this.protoID = protoID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Peer getSender() {
        return sender;
    }

    /**
     * Returns the internal array itself, so writes through it change the message.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Pre-increment returns the new value, e.g. a message at hop 2 yields 3.
     */
    public short incrementHopCount() {
        return ++hopCount;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    @Override
    public String toString() {
        return "MetadataMessage{" +
                "sender=" + sender +
                ", timestamp=" + timestamp +
                ", payload size=" + payload.length +
                ", hopCount=" + hopCount +
                ", protoID=" + protoID +
                '}';
    }

    public static final ISerializer<MetadataMessage> serializer = new ISerializer<MetadataMessage>() {
        @Override
        public void serialize(MetadataMessage msg, ByteBuf out) throws IOException {
            // The order here (id, sender, type, time, length, bytes, hops, protoID) must match
            // deserialize exactly.
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            Peer.serializer.serialize(msg.sender, out);
            MetadataTypes.serializer.serialize(msg.metadataType, out);
            out.writeLong(msg.timestamp.getTime());
            out.writeShort(msg.payload.length);
            out.writeBytes(msg.payload);
            out.writeShort(msg.hopCount);
            out.writeShort(msg.protoID);
        }

        @Override
        public MetadataMessage deserialize(ByteBuf in) throws IOException {
            // Java evaluates arguments left to right, so the first long read is the most
            // significant half, matching serialize.
            UUID mid = new UUID(in.readLong(), in.readLong());
            Peer origin = Peer.serializer.deserialize(in);
            MetadataTypes type = MetadataTypes.serializer.deserialize(in);
            long t = in.readLong();
            // The length is read as unsigned, so payload sizes from 0 to 65535 round-trip.
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readBytes(payload);
            short h = in.readShort();
            short pid = in.readShort();
            return new MetadataMessage(mid, t, origin, type, payload, h, pid);
        }
    };
}
