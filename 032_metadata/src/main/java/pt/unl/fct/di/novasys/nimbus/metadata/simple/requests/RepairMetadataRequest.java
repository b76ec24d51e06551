/*
 * Asks for metadata bytes of a given type to be sent to one destination peer. The constructor
 * stores the peer, type and array as passed, without copying, so later changes by the caller
 * remain visible through the getters.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;

public class RepairMetadataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 552;

    private Peer destination;
    private byte[] metadata;
    private MetadataTypes metadataType;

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
