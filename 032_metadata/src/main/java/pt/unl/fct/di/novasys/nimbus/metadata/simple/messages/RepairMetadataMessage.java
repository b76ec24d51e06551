/*
 * Carries a metadata payload tagged with a message id, the sending peer, a metadata type and a
 * protocol id, without a timestamp or hop counter. The public constructor builds a fresh message,
 * while the private ones serve deserialization and clone by reusing existing values. The
 * serializer writes the id, sender, type, length-prefixed payload and protocol id, and deserialize
 * must read them in that exact order.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.messages;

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
        mid = UUID.randomUUID();
        // The sender is rebuilt from its address and port alone, so only those two values are
        // carried over from the given peer.
        sender = new Peer(s.getAddress(), s.getPort());
        this.metadataType = metadataType;
        // Copying the array keeps later changes by the caller out of the message.
        payload = p.clone();
        this.protoID = pID;
    }

    /**
     * Used by deserialize to keep the received id instead of drawing a new random one.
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
     * Clones share the id, sender and payload array, while protoID is copied by value and can then
     * differ between copies.
     */
    private RepairMetadataMessage(RepairMetadataMessage m) {
        super(MSG_CODE);
        mid = m.mid;
        sender = m.sender;
        metadataType = m.metadataType;
        payload = m.payload;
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
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            Peer.serializer.serialize(msg.sender, out);
            MetadataTypes.serializer.serialize(msg.metadataType, out);
            // Written as 16 bits and read unsigned, the length round-trips only for payloads of 0
            // to 65535 bytes.
            out.writeShort(msg.payload.length);
            out.writeBytes(msg.payload);
            out.writeShort(msg.protoID);
        }

        @Override
        public RepairMetadataMessage deserialize(ByteBuf in) throws IOException {
            UUID mid = new UUID(in.readLong(), in.readLong());
            Peer origin = Peer.serializer.deserialize(in);
            MetadataTypes type = MetadataTypes.serializer.deserialize(in);
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readBytes(payload);
            short pid = in.readShort();
            return new RepairMetadataMessage(mid, origin, type, payload, pid);
        }
    };
}
