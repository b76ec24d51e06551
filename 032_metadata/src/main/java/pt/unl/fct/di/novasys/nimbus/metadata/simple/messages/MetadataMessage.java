/*
 * Carries one metadata payload between peers, along with a random message id, a creation time, the
 * sending peer, a metadata type, a hop counter and a protocol id. Public constructors start a
 * fresh message at hop 0 with a new id and a copied payload array. The private constructors used
 * by the deserializer and by clone keep an existing id and hop count. The serializer writes fields
 * in a fixed order that deserialize reads back identically, so both sides must change together.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.messages;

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
    private short hopCount;
    private short protoID;
    private MetadataTypes metadataType;

    public MetadataMessage(Peer s, MetadataTypes metadataType, byte[] p, short pID) {
        super(MSG_CODE);
        mid = UUID.randomUUID();
        timestamp = new Timestamp(System.currentTimeMillis());
        sender = s.clone();
        this.metadataType = metadataType;
        // The array is copied, so later writes to the caller's array do not change this message.
        payload = p.clone();
        hopCount = 0;
        protoID = pID;
    }

    public MetadataMessage(Timestamp t, Peer s, MetadataTypes metadataType, byte[] p, short pID) {
        super(MSG_CODE);
        mid = UUID.randomUUID();
        // Timestamp is mutable, so a new instance holding the same instant is built instead of
        // keeping the caller's object.
        timestamp = Timestamp.from(t.toInstant());
        sender = s.clone();
        this.metadataType = metadataType;
        payload = p.clone();
        hopCount = 0;
        protoID = pID;
    }

    /**
     * Used by deserialize, which passes the received values in without copying, so the id and hop
     * count survive the trip.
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
     * The copy shares the id, timestamp, sender and payload array with the original. hopCount and
     * protoID are primitives, so changing them on one copy leaves the other as it was.
     */
    private MetadataMessage(MetadataMessage m) {
        super(MSG_CODE);
        mid = m.mid;
        timestamp = m.timestamp;
        sender = m.sender;
        metadataType = m.metadataType;
        payload = m.payload;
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

    public Timestamp getTimestamp() { return timestamp; }

    public Peer getSender() {
        return sender;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Pre-increment returns the new value, so a count of 2 returns 3; past 32767 the short wraps
     * to -32768.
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
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            Peer.serializer.serialize(msg.sender, out);
            MetadataTypes.serializer.serialize(msg.metadataType, out);
            // Only milliseconds are written, so sub-millisecond nanos are lost on the receiving
            // side.
            out.writeLong(msg.timestamp.getTime());
            // The length goes out as 16 bits and is read back unsigned, so payloads round-trip
            // only when 0 to 65535 bytes long.
            out.writeShort(msg.payload.length);
            out.writeBytes(msg.payload);
            out.writeShort(msg.hopCount);
            out.writeShort(msg.protoID);

        }

        @Override
        public MetadataMessage deserialize(ByteBuf in) throws IOException {
            UUID mid = new UUID(in.readLong(), in.readLong());
            Peer origin = Peer.serializer.deserialize(in);
            MetadataTypes type = MetadataTypes.serializer.deserialize(in);
            long t = in.readLong();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readBytes(payload);
            short h = in.readShort();
            short pid = in.readShort();
            return new MetadataMessage(mid, t, origin, type, payload, h, pid);
        }
    };
}
