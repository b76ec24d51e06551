/*
 * Request 631 naming a collection by keyspace id and collection id and carrying its
 * NimbusCollectionMetadata for the metadata protocol to disseminate; all three fields are final.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;

/**
 * Asks the metadata protocol to disseminate the metadata of a collection.
 */
public class CollectionMetadataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 631;

    private final String keySpaceID;
    private final String collectionID;
    private final NimbusCollectionMetadata metadata;

    public CollectionMetadataRequest(String keySpaceID, String collectionID, NimbusCollectionMetadata metadata) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.metadata = metadata;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    /**
     * Returns the collection metadata widened to GenericMetadataState, the type shared with the
     * keyspace request; since the field is a NimbusCollectionMetadata, casting the result back to
     * that type always succeeds.
     */
    public GenericMetadataState getMetadata() {
        return metadata;
    }
}
