/*
 * Reply carrying a checksum as a byte array, together with the metadata type it refers to; the
 * array reference is stored and returned as given.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataTypes;

public class RepairMetadataReply extends ProtoReply {

	public final static short REPLY_ID = 651;	
	
	private MetadataTypes typeOfRequest;
	private byte[] checksum;

	public RepairMetadataReply(byte[] checksum,  MetadataTypes typeOfRequest) {
		super(REPLY_ID);
		this.typeOfRequest = typeOfRequest;
		this.checksum = checksum;
	}

	/**
	 * The one-argument form tags the reply as CHECKSUM, matching the default used by the checksum
	 * reply and request.
	 */
	public RepairMetadataReply(byte[] checksum) {
		super(REPLY_ID);	
		this.checksum = checksum;
		this.typeOfRequest = MetadataTypes.CHECKSUM;
	}

	
	public MetadataTypes getTypeOfRequest() {
		return typeOfRequest;
	}

	
	public byte[] getChecksum() {
		return checksum;
	}

}
