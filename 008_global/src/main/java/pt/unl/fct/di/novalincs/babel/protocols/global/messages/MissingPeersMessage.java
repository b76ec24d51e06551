/*
 * Carries a set of hosts between peers and encodes it for the network as a four-byte count
 * followed by each host in the host serializer's format. Peers are held in a HashSet, so a
 * duplicate host given to the constructor is kept and sent once, and the deserializer rebuilds the
 * set and hands it straight to the private constructor.
 */
package pt.unl.fct.di.novalincs.babel.protocols.global.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Message to send the peers that the other side might be missing
 */
public class MissingPeersMessage extends ProtoMessage {

	public final static short MSG_CODE = 461;
	
	/**
	 * Order is not kept, so both iteration and wire order follow HashSet order.
	 */
	private final Set<Host> peers;
	
	public MissingPeersMessage(){
		super(MSG_CODE);
		peers = new HashSet<>();
	}
	/**
	 * Copies the collection, so later changes to the caller's collection are not seen by this
	 * message.
	 */
	public MissingPeersMessage(Collection<Host> peers) {
		super(MSG_CODE);
		this.peers = new HashSet<>(peers);
	}
	
	/**
	 * Takes ownership of the given set without copying it; only the deserializer below calls this.
	 */
	private MissingPeersMessage(HashSet<Host> peers) {
		super(MSG_CODE);
		this.peers = peers;
	}
	
	public Iterator<Host> getPeersIterator(){
		return peers.iterator();
	}
	
	@Override
	public String toString() {
		return "MissingPeerMessage{" +
				"size=" + peers.size() +
				'}';
	}

	public static final ISerializer<MissingPeersMessage> serializer = new ISerializer<>() {

		public void serialize(MissingPeersMessage m, ByteBuf out) throws IOException {
			out.writeInt(m.peers.size());
			for(Host h: m.peers)
				Host.serializer.serialize(h, out);

		}

		public MissingPeersMessage deserialize(ByteBuf in) throws IOException {
			HashSet<Host> peers = new HashSet<>();
			// Example: a count of 3 reads three host encodings in a row, while a count of 0 yields
			// an empty message.
			int numberOfHost = in.readInt();
			for (int i = 0; i < numberOfHost; i++)
				peers.add(Host.serializer.deserialize(in));
			return new MissingPeersMessage(peers);
		}
	};
}
