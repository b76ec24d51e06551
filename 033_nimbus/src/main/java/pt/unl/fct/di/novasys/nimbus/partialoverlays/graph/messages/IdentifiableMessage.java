/*
 * Base for protocol messages that carry a fixed message UUID and the replica that first sent them,
 * passing the Babel message code up to ProtoMessage.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.messages;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;

public abstract class IdentifiableMessage extends ProtoMessage {

	protected final UUID mid;
	protected ReplicaID originalSender;

	protected IdentifiableMessage(UUID mid, ReplicaID sender, short msgCode) {
		super(msgCode);
		this.mid = mid;
		this.originalSender = sender;

	}

	public UUID getMID() {
		return mid;
	}

	public ReplicaID getOriginalSender() {
		return originalSender;
	}


}
