/*
 * Spreads one new metadata state, either a keyspace or a collection, carrying a hop count that
 * survives serialization. The constructor fixes the kind once as isKeySpace. That flag then drives
 * both the wire tag and which serializer handles the state. The wire layout is id halves, hop
 * count, sender, tag, then the state's bytes. Deserialize mirrors this layout and passes the id
 * and hop count to the private constructor, so a relayed copy keeps both.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.partial.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;

public class NewIUMetadataMessage extends MetadataMessage {
    public final static short MSG_CODE = 6312;

    private GenericMetadataState metadata;
    private boolean isKeySpace;

    public NewIUMetadataMessage(GenericMetadataState metadata, Peer sender) {
        super(sender, MSG_CODE);
        this.metadata = metadata;
        // Any state that is not a NimbusKeyspaceMetadata counts as a collection here, and the
        // serializer later casts it to NimbusCollectionMetadata, so only those two kinds can be
        // sent.
        this.isKeySpace = metadata instanceof NimbusKeyspaceMetadata;
    }

    private NewIUMetadataMessage(GenericMetadataState metadata, Peer origin, UUID mid, short hopCount) {
        super(mid, origin, hopCount, MSG_CODE);
        this.metadata = metadata;
        this.isKeySpace = metadata instanceof NimbusKeyspaceMetadata;
    }

    public GenericMetadataState getMetadata() {
        return metadata;
    }

    public boolean isKeySpace() {
        return isKeySpace;
    }

    @Override
    public String toString() {
        // Prints only the sender, hop count and kind; the id and the metadata contents are left
        // out.
        return "IUMetadataMessage{" + "sender=" + sender + ", hopCount=" + hopCount + ", isKeySpace=" + isKeySpace + '}';
    }

    public static final ISerializer<NewIUMetadataMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(NewIUMetadataMessage msg, ByteBuf out) throws IOException {
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            // Here the hop count sits between the id and the sender, and deserialize reads it back
            // in this same position; messages without a hop count start with the sender instead.
            out.writeShort(msg.hopCount);
            Peer.serializer.serialize(msg.sender, out);
            out.writeBoolean(msg.isKeySpace);
            if (msg.isKeySpace) {
                NimbusKeyspaceMetadata.serializer.serialize((NimbusKeyspaceMetadata) msg.metadata, out);
            } else {
                NimbusCollectionMetadata.serializer.serialize((NimbusCollectionMetadata) msg.metadata, out);
            }
        }

        @Override
        public NewIUMetadataMessage deserialize(ByteBuf in) throws IOException {
            UUID mid = new UUID(in.readLong(), in.readLong());
            short hopCount = in.readShort();
            Peer origin = Peer.serializer.deserialize(in);
            boolean isKeySpace = in.readBoolean();
            // Both branches below assign metadata, so the initial null is never passed to the
            // constructor.
            GenericMetadataState metadata = null;
            if (isKeySpace) {
                metadata = NimbusKeyspaceMetadata.serializer.deserialize(in);
            } else {
                metadata = NimbusCollectionMetadata.serializer.deserialize(in);
            }
            return new NewIUMetadataMessage(metadata, origin, mid, hopCount);
        }
    };


}
