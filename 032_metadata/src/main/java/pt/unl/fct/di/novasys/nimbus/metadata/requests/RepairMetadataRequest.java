/*
 * A request to send metadata of a given MetadataTypes kind to one specific peer, the targeted
 * counterpart to a broadcast.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class RepairMetadataRequest extends ProtoRequest {

    public final static short REQUEST_ID = 552;

    //Request data
    private Peer destination;
    private byte[] metadata;
    private MetadataTypes metadataType;

    /**
     * The destination peer and the metadata array are stored as given, without copying, so the
     * caller must not change them after issuing the request.
     */
    public RepairMetadataRequest(Peer destination, MetadataTypes metadataType, byte[] metadata) {
        super(REQUEST_ID);
        this.destination = destination;
        this.metadataType = metadataType;
        this.metadata = metadata;
    }

    public Peer getDestination() {
        return destination;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }
}
