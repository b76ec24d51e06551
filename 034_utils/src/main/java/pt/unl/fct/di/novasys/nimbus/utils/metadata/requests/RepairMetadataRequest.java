/*
 * Request asking for a metadata payload of a given MetadataTypes kind to go to one destination
 * Peer. All three values are set at construction and only read afterwards.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataTypes;

public class RepairMetadataRequest extends ProtoRequest {

	/**
	 * The metadata requests use ids 550 to 552, and the replies use 650 and 651.
	 */
	public final static short REQUEST_ID = 552;

	private Peer destination;
	private MetadataTypes metadataType;
	private byte[] metadata;

	public RepairMetadataRequest(Peer destination, MetadataTypes metadataType, byte[] metadata) {
		super(REQUEST_ID);
		this.destination = destination;
		this.metadataType = metadataType;
		this.metadata = metadata;
	}

	public Peer getDestination() {
		return destination;
	}

	public byte[] getMetadata() {
		return this.metadata;
	}

	public MetadataTypes getMetadataType() {
		return metadataType;
	}
}
