/*
 * Request 632 naming a keyspace and carrying its NimbusKeyspaceMetadata for the metadata protocol
 * to disseminate; both fields are final and set once.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;

/**
 * Asks the metadata protocol to disseminate the metadata of a keyspace.
 */
public class KeySpaceMetadataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 632;

    private final String keySpaceID;
    private final NimbusKeyspaceMetadata metadata;

    public KeySpaceMetadataRequest(String keySpaceID, NimbusKeyspaceMetadata metadata) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.metadata = metadata;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    /**
     * Exposes the keyspace metadata widened to GenericMetadataState, the common type also returned
     * by the collection request.
     */
    public GenericMetadataState getMetadata() {
        return metadata;
    }
}
