/*
 * Wraps a key space and collection name in Babel request 613. The two-argument constructor gets a
 * random UUID operation ID from CommonRequest, and the three-argument one keeps the caller's ID
 * unchanged.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks for the settings of a collection.
 */
public class CollectionConfigRequest extends CommonRequest {

    public static final short REQUEST_ID = 613;

    private final String collection;

    public CollectionConfigRequest(String keySpace, String collection) {
        super(keySpace, REQUEST_ID);
        this.collection = collection;
    }

    public CollectionConfigRequest(String keySpace, String collection, String opID) {
        super(keySpace, opID, REQUEST_ID);
        this.collection = collection;
    }

    public String getCollection() {
        return collection;
    }
}
