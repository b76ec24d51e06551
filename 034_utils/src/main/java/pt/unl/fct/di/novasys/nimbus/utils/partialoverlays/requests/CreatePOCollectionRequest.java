/*
 * Request 650 that creates the overlay of one collection, identified by keyspace id and collection
 * id, with an owner ReplicaID and an initial set of replica ids.
 */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Creates the overlay of a collection with its owner and replicas.
 */
public class CreatePOCollectionRequest extends ProtoRequest {

    public static final short REQUEST_ID = 650;

    private final String keySpaceID;
    private final String collectionID;
    private final ReplicaID owner;
    private final Set<ReplicaID> replicas;

    /**
     * owner is held apart from replicas; nothing here adds it to the set or checks whether it is
     * already in it, so callers decide whether the owner also appears in replicas.
     */
    public CreatePOCollectionRequest(String keySpaceID, String collectionID, ReplicaID owner, Set<ReplicaID> replicas) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.owner = owner;
        this.replicas = replicas;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public ReplicaID getOwner() {
        return owner;
    }

    public Set<ReplicaID> getReplicas() {
        return replicas;
    }
}
