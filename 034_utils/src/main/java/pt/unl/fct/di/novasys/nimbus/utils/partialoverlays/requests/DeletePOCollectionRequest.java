/*
 * Request 655 that removes the overlay of a collection, named by the pair of keyspace id and
 * collection id; both strings are final and set only in the constructor.
 */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Removes the overlay of a collection.
 */
public class DeletePOCollectionRequest extends ProtoRequest {

    public static final short REQUEST_ID = 655;

    private final String keySpaceID;
    private final String collectionID;

    public DeletePOCollectionRequest(String keySpaceID, String collectionID) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }
}
