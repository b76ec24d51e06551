/*
 * Reply carrying an int hash of metadata knowledge back to the requester, tagged with the metadata
 * type the hash covers.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataTypes;

public class ChecksumMetadataReply extends ProtoReply {

	public final static short REPLY_ID = 650;	
	
	private MetadataTypes typeOfRequest;
	private int hash;

	public ChecksumMetadataReply(int hash,  MetadataTypes typeOfRequest) {
		super(REPLY_ID);
		this.typeOfRequest = typeOfRequest;
		this.hash = hash;
	}

	/**
	 * Without an explicit type, the reply is tagged CHECKSUM, the same default a request built
	 * without a type uses.
	 */
	public ChecksumMetadataReply(int hash) {
		super(REPLY_ID);	
		this.hash = hash;
		this.typeOfRequest = MetadataTypes.CHECKSUM;
	}

	
	public MetadataTypes getTypeOfRequest() {
		return typeOfRequest;
	}

	
	public int getHash() {
		return hash;
	}

}
