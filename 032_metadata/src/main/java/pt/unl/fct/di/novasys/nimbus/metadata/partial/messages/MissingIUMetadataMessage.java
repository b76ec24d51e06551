/*
 * Carries a root hash and a set of metadata states from a source peer. The wire layout is sender,
 * id halves, length-prefixed hash, a count, then for each entry a keyspace/collection tag plus the
 * state's bytes. The public constructor draws a new random id. The private one is reached only
 * from deserialize to keep the received id, and the hop count resets to zero because it is not
 * sent.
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

public class MissingIUMetadataMessage extends MetadataMessage {

	public final static short MSG_CODE = 6318;

	private Set<GenericMetadataState> missingIUs;
	private byte[] rootHash;

	public MissingIUMetadataMessage(byte[] rootHash, Set<GenericMetadataState> informationUnits, Peer source) {
		super(source, MSG_CODE);
		// The set reference is stored as given, so changes the caller makes to it afterwards show
		// up when the message is serialized.
		this.missingIUs = informationUnits;
		this.rootHash = rootHash;
	}

	private MissingIUMetadataMessage(UUID mid, byte[] rootHash, Set<GenericMetadataState> informationUnits, Peer source){

		super(mid, source, MSG_CODE);
		this.missingIUs = informationUnits;
		this.rootHash = rootHash;
	}

	public Set<GenericMetadataState> getMissingIUs() {
		return missingIUs;
	}

	public byte[] getRootHash() {
		return rootHash;
	}

	public static final ISerializer<MissingIUMetadataMessage> serializer = new ISerializer<MissingIUMetadataMessage>() {
		@Override
		public void serialize(MissingIUMetadataMessage msg, ByteBuf out) throws IOException {
			Peer.serializer.serialize(msg.sender, out);
			out.writeLong(msg.mid.getMostSignificantBits());
			out.writeLong(msg.mid.getLeastSignificantBits());
			// The hash length goes first so the reader knows how many bytes to take; an empty hash
			// is written as length 0 with no bytes.
			out.writeInt(msg.getRootHash().length);
			out.writeBytes(msg.getRootHash());
			out.writeInt(msg.getMissingIUs().size());
			for (GenericMetadataState state : msg.getMissingIUs()) {
				// Each state must be a NimbusKeyspaceMetadata or a NimbusCollectionMetadata,
				// because anything not tagged as a keyspace is cast to a collection.
				out.writeBoolean(state instanceof NimbusKeyspaceMetadata);
				if (state instanceof NimbusKeyspaceMetadata) {
					NimbusKeyspaceMetadata.serializer.serialize((NimbusKeyspaceMetadata) state, out);
				} else {
					NimbusCollectionMetadata.serializer.serialize((NimbusCollectionMetadata) state, out);
				}
			}
		}

		@Override
		public MissingIUMetadataMessage deserialize(ByteBuf in) throws IOException {
			Peer source = Peer.serializer.deserialize(in);
			UUID mid = new UUID(in.readLong(), in.readLong());
			int rootHashLength = in.readInt();
			// Checks the length against the remaining bytes; with 32 bytes readable, a length of
			// 40 or -1 throws IOException instead of allocating a wrong-sized array.
			if (rootHashLength < 0 || rootHashLength > in.readableBytes())
				throw new IOException("Invalid root hash length: " + rootHashLength);
			byte[] rootHash = new byte[rootHashLength];
			in.readBytes(rootHash);
			int size = in.readInt();
			// Entries that compare equal collapse in the HashSet, so the result can have fewer
			// than size states.
			Set<GenericMetadataState> set = new HashSet<>();
			for (int i = 0; i < size; i++) {
				boolean isKeySpace = in.readBoolean();
				if (isKeySpace) {
					set.add(NimbusKeyspaceMetadata.serializer.deserialize(in));
				} else {
					set.add(NimbusCollectionMetadata.serializer.deserialize(in));
				}
			}
			return new MissingIUMetadataMessage(mid, rootHash, set, source);
		}
	};
}
