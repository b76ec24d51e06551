package pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataTypes;

public class MetadataNotification extends ProtoNotification{

	/**
	 * Notification globally context. This may be removed.
	 * Consider passing the context as a byte[] in the
	 * byte[] data argument
	 *
	 */
	
	public final static short NOTIFICATION_ID = 612;	
	
	private MetadataTypes typeOfRequest;
	private byte[] data;
	private Peer peer = null;
	
	
	/**
	 * Leaves peer null, so getOrigin returns null for notifications built here.
	 */
	public MetadataNotification(byte[] data, MetadataTypes typeOfRequest) {
		super(NOTIFICATION_ID);
		this.typeOfRequest = typeOfRequest;
		this.data = data;
	}
	
	/**
	 * Records the sending peer, which getOrigin then returns.
	 */
	public MetadataNotification(Peer peer, byte[] data, MetadataTypes type) {
		super(NOTIFICATION_ID);
		this.peer = peer;
		this.data = data;
		this.typeOfRequest = type;
	}
	
	public MetadataTypes getTypeOfRequest() {
		return typeOfRequest;
	}

	/**
	 * Returns the stored array itself, not a copy, so a receiver's changes are seen by every
	 * holder of this notification.
	 */
	public byte[] getData() {
		return this.data;
	}

	/** If a remote peer sends REPAIR message
	 *  the origin is the peer
	 *  If the "ourselves" sends an UPDATE 
	 *  There is no origin (origin is null)
	 * @return the origin peer, or null if there is none
	 */
	public Peer getOrigin() {
		return this.peer;
	}

}
