/*
 * A request that hands raw metadata bytes to the metadata layer, tagged with the protocol id they
 * belong to.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class MetadataRequest extends ProtoRequest {

    public final static short REQUEST_ID = 551;

    //Request data
    private short protoID;
    private byte[] metadata;


    public MetadataRequest(byte[] metadata, short protoID) {
        super(REQUEST_ID);
        // The array is stored by reference, not copied.
        this.metadata = metadata;
        this.protoID = protoID;
    }


    public short getProtoID() {
        return protoID;
    }


    public byte[] getMetadata() {
        return metadata;
    }

}
