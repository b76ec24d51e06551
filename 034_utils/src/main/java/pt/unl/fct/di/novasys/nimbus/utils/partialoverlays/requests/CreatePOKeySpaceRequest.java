/*
 * Request 651, the keyspace counterpart of the collection create request: a keyspace id, an owner
 * ReplicaID and an initial replica set, all final and set once.
 */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Creates the overlay of a keyspace with its owner and replicas.
 */
public class CreatePOKeySpaceRequest extends ProtoRequest {

    public static final short REQUEST_ID = 651;

    private final String keySpaceID;
    private final ReplicaID owner;
    private final Set<ReplicaID> replicas;

    /**
     * The replica set is stored as passed, without copying.
     */
    public CreatePOKeySpaceRequest(String keySpaceID, ReplicaID owner, Set<ReplicaID> replicas) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.owner = owner;
        this.replicas = replicas;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public ReplicaID getOwner() {
        return owner;
    }

    public Set<ReplicaID> getReplicas() {
        return replicas;
    }
}
