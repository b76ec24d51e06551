/*
 * Replies with a byte-array checksum tagged with a metadata type, defaulting to CHECKSUM. The
 * array is kept and returned as passed in.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class RepairMetadataReply extends ProtoReply {
    public final static short REPLY_ID = 651;

    private MetadataTypes typeOfRequest;
    private byte[] checksum;

    public RepairMetadataReply(byte[] checkSum, MetadataTypes requestType) {
        super(REPLY_ID);
        this.typeOfRequest = requestType;
        this.checksum = checkSum;
    }

    /**
     * Without an explicit type, the reply is tagged CHECKSUM so callers always get a non-null type
     * from this path.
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
