/*
 * A reply that returns a checksum as a byte array, tagged with the MetadataTypes kind it belongs
 * to.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.replies;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class RepairMetadataReply extends ProtoReply {
    public final static short REPLY_ID = 651;

    //Reply data
    private MetadataTypes typeOfRequest;
    private byte[] checksum;



    public RepairMetadataReply(byte[] checksum, MetadataTypes typeOfRequest) {
        super(REPLY_ID);
        this.typeOfRequest = typeOfRequest;
        // The array is kept by reference, so the sender and receiver of the reply share it.
        this.checksum = checksum;
    }

    /**
     * With no kind supplied, the reply defaults to CHECKSUM.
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
