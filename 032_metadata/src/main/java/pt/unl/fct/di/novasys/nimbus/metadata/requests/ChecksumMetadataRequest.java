/*
 * A request asking for a checksum of metadata of one MetadataTypes kind; it is answered by a
 * ChecksumMetadataReply.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class ChecksumMetadataRequest extends ProtoRequest {

    public final static short REQUEST_ID = 550;

    //Request data
    private MetadataTypes typeOfRequest;



    public ChecksumMetadataRequest(MetadataTypes typeOfRequest) {
        super(REQUEST_ID);
        this.typeOfRequest = typeOfRequest;
    }

    /**
     * The no-argument form requests the CHECKSUM kind.
     */
    public ChecksumMetadataRequest() {
        super(REQUEST_ID);
        this.typeOfRequest = MetadataTypes.CHECKSUM;
    }


    public MetadataTypes getTypeOfRequest() {
        return typeOfRequest;
    }

}
