/*
 * A point-to-point repair message that carries an opaque metadata payload of a given MetadataTypes
 * kind, with a random UUID, the sender peer and a protocol id. Unlike MetadataMessage it has no
 * timestamp or hop count. The static serializer writes the fields in a fixed order, and
 * deserialize reads them back through the private constructor, keeping the sender's UUID.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class RepairMetadataMessage extends ProtoMessage {

    public static final short MSG_CODE = 6002;

    private final UUID mid;
    private final Peer sender;
    private final byte[] payload;
    private short protoID;
    private MetadataTypes metadataType;

    public RepairMetadataMessage(Peer s, MetadataTypes metadataType, byte[] p, short pID) {
        super(MSG_CODE);
        this.mid = UUID.randomUUID();
        // Rebuilds the peer from its address and port instead of keeping the caller's object, so
        // later changes to s do not reach the message.
        this.sender = new Peer(s.getAddress(),s.getPort());
        this.metadataType = metadataType;
        this.payload = p.clone();
        this.protoID = pID;
    }

    /**
     * Used only by the deserializer; it keeps the received id and takes sender and payload as
     * given, without copying.
     */
    private RepairMetadataMessage(UUID mid, Peer s, MetadataTypes metadataType, byte[] p, short pID) {
        super(MSG_CODE);
        this.mid = mid;
        this.sender = s;
        this.metadataType = metadataType;
        this.payload = p;
        this.protoID = pID;
    }

    /**
     * Shallow copy: sender and the payload array are shared with the original, while protoID is
     * copied by value.
     */
    private RepairMetadataMessage(RepairMetadataMessage m) {
        super(MSG_CODE);
        this.mid = m.mid;
        this.sender = m.sender;
        this.metadataType = m.metadataType;
        this.payload = m.payload;
        this.protoID = m.protoID;
    }

    @Override
    public RepairMetadataMessage clone() {
        return new RepairMetadataMessage(this);
    }

    public UUID getMID() {
        return mid;
    }

    public short getProtoID() {
        return protoID;
    }

    public void setProtoID(short protoID) {
        this.protoID = protoID;
    }

    public Peer getSender() {
        return sender;
    }

    public byte[] getPayload() {
        return payload;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }


    public static final ISerializer<RepairMetadataMessage> serializer = new ISerializer<RepairMetadataMessage>() {
        @Override
        public void serialize(RepairMetadataMessage msg, ByteBuf out) throws IOException {
            // Field order (id, sender, type, length, bytes, protoID) must match deserialize
            // exactly.
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            Peer.serializer.serialize(msg.sender, out);
            MetadataTypes.serializer.serialize(msg.metadataType, out);
            out.writeShort(msg.payload.length);
            out.writeBytes(msg.payload);
            out.writeShort(msg.protoID);
        }

        @Override
        public RepairMetadataMessage deserialize(ByteBuf in) throws IOException {
            UUID mid = new UUID(in.readLong(), in.readLong());
            Peer origin = Peer.serializer.deserialize(in);
            MetadataTypes type = MetadataTypes.serializer.deserialize(in);
            // The length is read as an unsigned short, so payloads of 0 to 65535 bytes round-trip.
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readBytes(payload);
            short pid = in.readShort();
            return new RepairMetadataMessage(mid, origin, type, payload, pid);
        }
    };
}
