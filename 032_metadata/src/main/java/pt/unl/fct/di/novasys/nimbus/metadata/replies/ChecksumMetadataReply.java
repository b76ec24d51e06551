/*
 * A reply that returns an int hash of metadata together with the MetadataTypes kind it was
 * computed for.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class ChecksumMetadataReply extends ProtoReply {
    public final static short REPLY_ID = 650;

    //Reply data
    private MetadataTypes typeOfRequest;
    private int hash;



    public ChecksumMetadataReply(int hash, MetadataTypes typeOfRequest) {
        super(REPLY_ID);
        this.typeOfRequest = typeOfRequest;
        this.hash = hash;
    }

    /**
     * When no kind is given, the reply is tagged as CHECKSUM, matching the default of
     * ChecksumMetadataRequest.
     */
    public ChecksumMetadataReply( int hash) {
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
