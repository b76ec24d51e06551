/*
 * Carries a root byte array and a set of NimbusID values between peers, along with the message id,
 * hop count and sender from MetadataMessage. The public constructor starts a new message with a
 * random id and zero hops. The private constructor is used only by the serializer, so a received
 * message keeps its original id and hop count. The serializer writes the id halves, hop count,
 * sender, the length-prefixed root and the count-prefixed IDs, and deserialize must read them back
 * in exactly that order.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.partial.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class AntiEntropyMetadataMessage extends MetadataMessage {
    /**
     * Passed to the superclass as the message id; each message class in this package uses a
     * different value (6311, 6312, 6313, 6316, 6318).
     */
    public final static short MSG_CODE = 6311;
    private byte[] root;
    private Set<NimbusID> informationUnits;

    public AntiEntropyMetadataMessage(byte[] root, Set<NimbusID> informationUnits, Peer sender) {
        super(sender, MSG_CODE);
        this.root = root;
        this.informationUnits = informationUnits;
    }

    private AntiEntropyMetadataMessage(byte[] root, Set<NimbusID> informationUnits, Peer origin, UUID mid, short hopCount) {
        super(mid, origin, hopCount, MSG_CODE);
        this.root = root;
        this.informationUnits = informationUnits;
    }

    public byte[] getRoot() {
        return root;
    }

    public Set<NimbusID> getInformationUnits() {
        return informationUnits;
    }

    public static final ISerializer<AntiEntropyMetadataMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(AntiEntropyMetadataMessage msg, ByteBuf out) throws IOException {
            // Field order here must match deserialize exactly: both id halves, hop count, sender,
            // root length and bytes, ID count, then each ID.
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            out.writeShort(msg.hopCount);
            Peer.serializer.serialize(msg.sender, out);
            out.writeInt(msg.root.length);
            out.writeBytes(msg.root);
            out.writeInt(msg.informationUnits.size());
            for (NimbusID iU : msg.informationUnits)
                NimbusID.serializer.serialize(iU, out);
        }

        @Override
        public AntiEntropyMetadataMessage deserialize(ByteBuf in) throws IOException {
            UUID mid = new UUID(in.readLong(), in.readLong());
            short hopCount = in.readShort();
            Peer origin = Peer.serializer.deserialize(in);
            int rootLength = in.readInt();
            // Rejects a negative length or one larger than the bytes left before allocating; for
            // example, a length of 1000 with 20 readable bytes throws here instead of allocating
            // 1000 bytes.
            if (rootLength < 0 || rootLength > in.readableBytes())
                throw new IOException("Invalid root length: " + rootLength);
            byte[] root = new byte[rootLength];
            in.readBytes(root);
            int size = in.readInt();
            // IDs that compare equal collapse into one entry, so the set can end up smaller than
            // the count that was read.
            Set<NimbusID> set = new HashSet<>();
            for (int i = 0; i < size; i++) {
                set.add(NimbusID.serializer.deserialize(in));
            }
            return new AntiEntropyMetadataMessage(root, set, origin, mid, hopCount);
        }
    };
}
