/*
 * Request that hands an opaque metadata byte array to its handler, along with a short protocol id
 * stored beside it.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class MetadataRequest extends ProtoRequest {

	public final static short REQUEST_ID = 551;
	private short protoID;

	public MetadataRequest(byte[] metadata, short protoID) {
		super(REQUEST_ID);
		this.metadata = metadata;
		this.protoID = protoID;
	}

	public short getProtoID() {
		return protoID;
	}

	public byte[] getMetadata() {
		return this.metadata;
	}

	private byte[] metadata;

}
