/*
 * Replies with an integer hash together with the metadata type it answers. When no type is given,
 * CHECKSUM is assumed.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class ChecksumMetadataReply extends ProtoReply {
    public final static short REPLY_ID = 650;

    private MetadataTypes typeOfRequest;
    private int hash;

    public ChecksumMetadataReply(int hash, MetadataTypes requestType) {
        super(REPLY_ID);
        this.typeOfRequest = requestType;
        this.hash = hash;
    }

    /**
     * Defaults the type to CHECKSUM, so getTypeOfRequest never returns null for replies built
     * here.
     */
    public ChecksumMetadataReply(int hash) {
        super(REPLY_ID);
        this.hash = hash;
        typeOfRequest = MetadataTypes.CHECKSUM;
    }

    public MetadataTypes getTypeOfRequest() {
        return typeOfRequest;
    }

    public int getHash() {
        return hash;
    }
}
