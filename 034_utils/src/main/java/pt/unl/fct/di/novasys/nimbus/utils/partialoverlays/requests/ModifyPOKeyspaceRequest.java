/*
 * Request 653, the keyspace counterpart of the collection modify request: a keyspace id plus a set
 * of replicas to add and a set to remove.
 */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Adds and removes replicas of a keyspace overlay.
 */
public class ModifyPOKeyspaceRequest extends ProtoRequest {

    public static final short REQUEST_ID = 653;

    private final String keySpaceID;
    private final Set<ReplicaID> newReplicas;
    private final Set<ReplicaID> removedReplicas;

    /**
     * Both sets are stored by reference and not checked for overlap, null or emptiness.
     */
    public ModifyPOKeyspaceRequest(String keySpaceID, Set<ReplicaID> newReplicas, Set<ReplicaID> removedReplicas) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.newReplicas = newReplicas;
        this.removedReplicas = removedReplicas;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public Set<ReplicaID> getNewReplicas() {
        return newReplicas;
    }

    public Set<ReplicaID> getRemovedReplicas() {
        return removedReplicas;
    }
}
