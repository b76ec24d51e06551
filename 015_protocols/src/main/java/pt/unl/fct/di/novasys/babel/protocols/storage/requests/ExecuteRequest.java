/*
 * Pairs a key space and a collection with the CommonOperation to run, as Babel request 603. The
 * opID constructor reuses a caller's ID, and the other gets a random UUID.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks to execute an operation on a collection.
 */
public class ExecuteRequest extends CommonRequest {

    public static final short REQUEST_ID = 603;

    private final String collection;
    /**
     * Kept by reference with its concrete type, so a receiver can cast it back, as the
     * serialization test does with ReplicatedOperation.
     */
    private final CommonOperation operation;

    public ExecuteRequest(String keySpace, String collection, CommonOperation operation) {
        super(keySpace, REQUEST_ID);
        this.collection = collection;
        this.operation = operation;
    }

    public ExecuteRequest(String keySpace, String collection, CommonOperation operation, String opID) {
        super(keySpace, opID, REQUEST_ID);
        this.collection = collection;
        this.operation = operation;
    }

    public String getCollection() {
        return collection;
    }

    public CommonOperation getOperation() {
        return operation;
    }
}
