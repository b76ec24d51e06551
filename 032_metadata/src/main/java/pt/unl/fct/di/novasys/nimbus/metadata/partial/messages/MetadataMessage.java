/*
 * Base for the metadata messages, holding a message id, the sending peer and a hop counter.
 * Subclasses choose a constructor: a fresh random id, a given id with zero hops, or a given id and
 * hop count when rebuilding a received message.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.partial.messages;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;

public abstract class MetadataMessage extends ProtoMessage {

	protected final UUID mid;
	protected final Peer sender;
	/**
	 * Not final, because forwarding code can raise it with incrementHopCount or overwrite it with
	 * setHopCount.
	 */
	protected short hopCount;

	protected MetadataMessage(Peer s, short msgCode) {
		super(msgCode);
		this.mid = UUID.randomUUID();
		this.sender = s.clone();
		this.hopCount = 0;
	}

	protected MetadataMessage(UUID mid, Peer s, short msgCode) {
		super(msgCode);
		this.mid = mid;
		this.sender = s.clone();
		this.hopCount = 0;
	}

	protected MetadataMessage(UUID mid, Peer s, short hopCount, short msgCode) {
		super(msgCode);
		this.mid = mid;
		this.sender = s.clone();
		this.hopCount = hopCount;
	}

	private MetadataMessage(MetadataMessage m) {
		super(m.getId());
		this.mid = m.mid;
		// Unlike the other constructors, this shares the same sender reference instead of calling
		// clone.
		this.sender = m.sender;
		this.hopCount = m.hopCount;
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

	public Peer getSender() {
		return sender;
	}

	/**
	 * Pre-increment returns the new count; for example, a message that arrived with 1 returns 2.
	 */
	public short incrementHopCount() {
		return ++hopCount;
	}
}
