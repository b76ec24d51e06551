/*
 * Asks for a checksum for a given metadata type. The no-argument form requests the CHECKSUM type.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class ChecksumMetadataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 550;

    private MetadataTypes typeOfRequest;

    public ChecksumMetadataRequest(MetadataTypes typeOfRequest) {
        super(REQUEST_ID);
        this.typeOfRequest = typeOfRequest;
    }

    /**
     * Fills in CHECKSUM so callers that need no specific type still produce a request with a set
     * type.
     */
    public ChecksumMetadataRequest() {
        super(REQUEST_ID);
        this.typeOfRequest = MetadataTypes.CHECKSUM;
    }

    public MetadataTypes getTypeOfRequest() {
        return typeOfRequest;
    }
}
