/*
 * Request 652 that changes the replica set of a collection overlay by two deltas, a set of
 * replicas to add and a set to remove, rather than sending the full new set.
 */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Adds and removes replicas of a collection overlay.
 */
public class ModifyPOCollectionRequest extends ProtoRequest {

    public static final short REQUEST_ID = 652;

    private final String keySpaceID;
    private final String collectionID;
    private final Set<ReplicaID> newReplicas;
    private final Set<ReplicaID> removedReplicas;

    /**
     * The two sets are stored as passed; a replica listed in both, an empty set or a null set is
     * not rejected here.
     */
    public ModifyPOCollectionRequest(String keySpaceID, String collectionID, Set<ReplicaID> newReplicas, Set<ReplicaID> removedReplicas) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.newReplicas = newReplicas;
        this.removedReplicas = removedReplicas;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public Set<ReplicaID> getNewReplicas() {
        return newReplicas;
    }

    public Set<ReplicaID> getRemovedReplicas() {
        return removedReplicas;
    }
}
