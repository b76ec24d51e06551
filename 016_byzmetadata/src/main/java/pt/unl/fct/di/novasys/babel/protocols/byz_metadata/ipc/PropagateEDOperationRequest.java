/*
 * Request asking for an operation on a collection within a keyspace to be propagated, optionally
 * with the IDs of operations it depends on. The keyspace goes to CommonRequest together with
 * REQUEST_ID, while the collection, the operation and the dependency set are held here.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class PropagateEDOperationRequest extends CommonRequest {

    /** Unique request ID to identify the request.*/
    public static final short REQUEST_ID = 552;

    private final String collection;
    private final CommonOperation operation;
    private final Set<Bytes> dependenciesIds;

    public PropagateEDOperationRequest(String keyspace, String collection, CommonOperation o, Set<Bytes> dependenciesIds) {
        super(keyspace,REQUEST_ID);
        this.collection = collection;
        this.operation = o;
        // Copies the given set so later changes by the caller do not reach this request; null is
        // kept and read back as an empty Optional, while an empty set stays present.
        this.dependenciesIds = dependenciesIds == null ? null : new HashSet<>(dependenciesIds);
    }

    public PropagateEDOperationRequest(String keyspace, String collection, CommonOperation o) {
        this(keyspace, collection, o, null);
    }

    public String getCollection() {
        return collection;
    }

    public CommonOperation getOperation() {
        return operation;
    }

    public Optional<Set<Bytes>> getDependenciesIds(){
        return Optional.ofNullable(dependenciesIds);
    }

}
