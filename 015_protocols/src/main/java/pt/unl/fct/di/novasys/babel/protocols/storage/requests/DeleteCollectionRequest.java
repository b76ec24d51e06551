/*
 * Names a collection inside a key space as Babel request 604. The constructor without opID lets
 * CommonRequest draw a random UUID, and the other keeps the given one.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks to delete a collection of a key space.
 */
public class DeleteCollectionRequest extends CommonRequest {

    public static final short REQUEST_ID = 604;

    /**
     * Not checked here: a null collection name is stored as it is.
     */
    private final String collection;

    public DeleteCollectionRequest(String keySpace, String collection) {
        super(keySpace, REQUEST_ID);
        this.collection = collection;
    }

    public DeleteCollectionRequest(String keySpace, String collection, String opID) {
        super(keySpace, opID, REQUEST_ID);
        this.collection = collection;
    }

    public String getCollection() {
        return collection;
    }
}
