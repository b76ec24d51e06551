/*
 * Holds a keyspace's own owner, replicas and version vector, and maps collection IDs to their
 * CollectionOverlay states. Each collection-level method first looks the collection up and does
 * nothing, or returns false or null, when it is absent, so callers may pass unknown IDs without
 * checking.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionAlreadyExistsException;

public class KeyspaceOverlay extends GenericOverlayState {

    private String keySpaceID;

    private Map<String, CollectionOverlay> overlays;

    /**
     * Starts with no collections and an empty replica set; the parent constructor has already set
     * the owner.
     */
    public KeyspaceOverlay(String keySpaceID, ReplicaID myself, ReplicaID owner) {
        super(myself, owner);
        this.owner = owner;
        this.keySpaceID = keySpaceID;
        this.overlays = new HashMap<>();
        this.replicas = new HashSet<>();
    }

    /**
     * The parent stores the caller's set, but the field is then replaced by a copy, so the
     * keyspace's replicas are independent of the set passed in; collections created later still
     * keep their sets by reference.
     */
    public KeyspaceOverlay(String keySpaceID, ReplicaID myself, ReplicaID owner, Set<ReplicaID> replicas) {
        super(myself, owner, replicas);
        this.owner = owner;
        this.keySpaceID = keySpaceID;
        this.overlays = new HashMap<>();
        this.replicas = new HashSet<>(replicas);
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public boolean containsCollection(String collectionID) {
        return overlays.containsKey(collectionID);
    }

    /**
     * A collection ID that already exists is left untouched and the call returns quietly, so the
     * first owner and replica set stay in place.
     */
    public void createCollection(String collectionID, ReplicaID owner, Set<ReplicaID> replicas) throws CollectionAlreadyExistsException {
        if (containsCollection(collectionID)) return;
        CollectionOverlay collection = new CollectionOverlay(collectionID, myself, owner, replicas);
        overlays.put(collectionID, collection);
    }

    public void deleteCollection(String collectionID) {
        overlays.remove(collectionID);
    }

    public void addReplica(String collectionID, ReplicaID node) {
        if (!containsCollection(collectionID)) return;
        overlays.get(collectionID).addReplica(node);
    }

    public boolean removeReplica(String collectionID, ReplicaID node) {
        if (!containsCollection(collectionID)) return false;
        return overlays.get(collectionID).removeReplica(node);
    }

    public void mergeReplicas(String collectionID, GenericOverlayState state) {
        if (!containsCollection(collectionID)) return;
        overlays.get(collectionID).merge(state);
    }

    public Collection<CollectionOverlay> getCollectionOverlays() {
        return overlays.values();
    }

    /**
     * Compares the collection overlay's hash of owner, replicas and version vector with the given
     * value; a missing collection reads as a mismatch.
     */
    public boolean compare(String collectionID, int replicasHashCode) {
        if (!containsCollection(collectionID)) return false;
        return overlays.get(collectionID).hashCode() == replicasHashCode;
    }

    public Set<ReplicaID> getCollectionReplicas(String collectionID) {
        if (!containsCollection(collectionID)) return null;
        return overlays.get(collectionID).getReplicas();
    }

    public GenericOverlayState getState(String collectionID) {
        if (!containsCollection(collectionID)) return null;
        return overlays.get(collectionID);
    }

    /**
     * Only the keyspace's own owner, replicas and vector count here, so changes inside collection
     * overlays do not alter this value.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
