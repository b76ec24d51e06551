/*
 * Hands a metadata byte array to be processed on behalf of the protocol whose id it carries; the
 * array is stored as given without copying.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class MetadataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 551;

    private short protoID;
    private byte[] metadata;

    public MetadataRequest(byte[] metadata, short protoID) {
        super(REQUEST_ID);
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
