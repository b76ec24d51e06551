package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataTypes;

/**
 * Request used to receive a hash representing the current knowledge of the metadata.
 * If a type is read, it will receive the checksum of the read typeOfRequest, otherwise 
 * it will receive the checksum of the current view of the object (nodes which contain copy
 * and the state of said nodes). 
 * 
 */
public class ChecksumMetadataRequest  extends ProtoRequest {

	/**
	 * The three metadata requests use 550, 551 and 552; each id must stay distinct from the
	 * others.
	 */
	public final static short REQUEST_ID = 550;	
	
	private MetadataTypes typeOfRequest;
	
	
	/**
	 * typeOfRequest picks which metadata the hash covers; CHECKSUM is the value the no-argument
	 * constructor uses.
	 */
	public ChecksumMetadataRequest(MetadataTypes typeOfRequest) {
		super(REQUEST_ID);
		this.typeOfRequest = typeOfRequest;
	}
	
	/*
	 * Constructor if you do not care what type of metadata you are asking
	 * It will return the checksum of the universe knowledge for the given DataType 
	 */
	public ChecksumMetadataRequest() {
		super(REQUEST_ID);
		this.typeOfRequest = MetadataTypes.CHECKSUM;
	}
		
	public MetadataTypes getTypeOfRequest() {
		return typeOfRequest;
	}

}
