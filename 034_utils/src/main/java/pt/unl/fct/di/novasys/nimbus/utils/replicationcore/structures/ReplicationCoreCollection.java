/*
 * Holds one collection's replica set and creates its DeltaState lazily on first request, so a
 * collection that never asks for deltas keeps none.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures;

import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

public class ReplicationCoreCollection {

    private String collectionID;
    private DeltaState deltas;
    private Set<ReplicaID> replicas;

    public ReplicationCoreCollection(String collectionID) {
        this.collectionID = collectionID;
        this.replicas = new HashSet<>();
        this.deltas = null;
    }

    /**
     * The given set is stored directly, so addReplica, removeReplica and replaceReplicas also
     * change the caller's set.
     */
    public ReplicationCoreCollection(String collectionID, Set<ReplicaID> replicas) {
        this.collectionID = collectionID;
        this.replicas = replicas;
        this.deltas = null;
    }

    public String getCollectionID() { return collectionID; }

    public Set<ReplicaID> getReplicas() {return replicas;}

    public void addReplica(ReplicaID node) {
        replicas.add(node);
    }

    public boolean removeReplica(ReplicaID node) {
        return replicas.remove(node);
    }

    public void replaceReplicas(Set<ReplicaID> replicas) {
        this.replicas.clear();
        this.replicas.addAll(replicas);
    }

    public boolean isReplica(ReplicaID node) {
        return replicas.contains(node);
    }

    public DeltaState getDeltaState() {
        // Created once and then reused, so every caller gets the same DeltaState and the same
        // sequence numbering.
        if(deltas == null) deltas = new DeltaState(collectionID);
        return deltas;
    }
}
