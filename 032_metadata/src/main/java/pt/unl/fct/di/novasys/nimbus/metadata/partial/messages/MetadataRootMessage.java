/*
 * Sends one MerkleNode root from a source peer, along with the id from MetadataMessage. The
 * serializer writes the sender and both id halves, then lets the node write itself. Deserialize
 * reads the same fields in order and rebuilds the node through MerkleNode.serializer. No hop count
 * is carried, so a received message starts at zero hops.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.partial.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.MerkleNode;

public class MetadataRootMessage extends MetadataMessage {

	public static final short MSG_CODE = 6316;
	private MerkleNode root;

	public MetadataRootMessage(MerkleNode root, Peer source) {
		super(source, MSG_CODE);
		this.root = root;
	}

	/**
	 * Used by deserialize so the rebuilt message keeps the sender's id.
	 */
	public MetadataRootMessage(UUID mid, MerkleNode root, Peer source) {
		super(mid, source, MSG_CODE);
		this.root = root;
	}

	public MerkleNode getRoot() {
		return root;
	}

	public static final ISerializer<MetadataRootMessage> serializer = new ISerializer<MetadataRootMessage>() {
		@Override
		public void serialize(MetadataRootMessage msg, ByteBuf out) throws IOException {
			Peer.serializer.serialize(msg.sender, out);
			out.writeLong(msg.mid.getMostSignificantBits());
			out.writeLong(msg.mid.getLeastSignificantBits());
			// Written by the node's own serialize method but read back by MerkleNode.serializer,
			// so both must produce and consume the same layout.
			msg.root.serialize(out);
		}

		@Override
		public MetadataRootMessage deserialize(ByteBuf in) throws IOException {
			Peer source = Peer.serializer.deserialize(in);
			UUID mid = new UUID(in.readLong(), in.readLong());
			MerkleNode root = MerkleNode.serializer.deserialize(in);
			return new MetadataRootMessage(mid, root, source);
		}
	};
}
