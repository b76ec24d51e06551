/*
 * Carries a set of metadata states from a source peer, where each state is either a keyspace or a
 * collection record. The sender and id go first, then a count, then for each state a boolean tag
 * followed by the bytes from the matching serializer. Deserialize reads in the same order and uses
 * each tag to choose the reader. No hop count is sent, so a message rebuilt through the id-taking
 * constructor always starts at zero hops.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.partial.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;

public class DivergentUIToMergeMessage extends MetadataMessage {

    public final static short MSG_CODE = 6313;

    private Set<GenericMetadataState> divergentUIs;

    public DivergentUIToMergeMessage(Set<GenericMetadataState> divergentUIs, Peer source) {
        super(source, MSG_CODE);
        this.divergentUIs = divergentUIs;
    }

    /**
     * Used by deserialize to keep the sender's id; hop count is set to zero by the superclass.
     */
    public DivergentUIToMergeMessage(UUID mid, Set<GenericMetadataState> divergentUIs, Peer source) {
        super(mid, source, MSG_CODE);
        this.divergentUIs = divergentUIs;
    }

    public Set<GenericMetadataState> getDivergentUIs() {
        return divergentUIs;
    }

    public static final ISerializer<DivergentUIToMergeMessage> serializer = new ISerializer<DivergentUIToMergeMessage>() {
        @Override
        public void serialize(DivergentUIToMergeMessage msg, ByteBuf out) throws IOException {
            Peer.serializer.serialize(msg.sender, out);
            out.writeLong(msg.mid.getMostSignificantBits());
            out.writeLong(msg.mid.getLeastSignificantBits());
            out.writeInt(msg.divergentUIs.size());
            for (GenericMetadataState state : msg.divergentUIs) {
                // Each state must be a NimbusKeyspaceMetadata or a NimbusCollectionMetadata,
                // because any state whose tag is false is cast to NimbusCollectionMetadata below.
                out.writeBoolean(state instanceof NimbusKeyspaceMetadata);
                if (state instanceof NimbusKeyspaceMetadata) {
                    NimbusKeyspaceMetadata.serializer.serialize((NimbusKeyspaceMetadata) state, out);
                } else {
                    NimbusCollectionMetadata.serializer.serialize((NimbusCollectionMetadata) state, out);
                }
            }
        }

        @Override
        public DivergentUIToMergeMessage deserialize(ByteBuf in) throws IOException {
            Peer source = Peer.serializer.deserialize(in);
            UUID mid = new UUID(in.readLong(), in.readLong());
            int size = in.readInt();
            // States read back go into a new HashSet, so states that compare equal collapse and
            // the result can hold fewer entries than size.
            Set<GenericMetadataState> set = new HashSet<>();
            for (int i = 0; i < size; i++) {
                // The tag written by serialize decides the reader: true reads a keyspace record,
                // false reads a collection record.
                boolean isKeySpace = in.readBoolean();
                if (isKeySpace) {
                    set.add(NimbusKeyspaceMetadata.serializer.deserialize(in));
                } else {
                    set.add(NimbusCollectionMetadata.serializer.deserialize(in));
                }
            }
            return new DivergentUIToMergeMessage(mid, set, source);
        }
    };
}
