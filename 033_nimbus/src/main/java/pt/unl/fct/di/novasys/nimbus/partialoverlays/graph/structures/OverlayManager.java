/*
 * Indexes the overlay states this node knows, keyed by keyspace ID, each a KeyspaceOverlay built
 * with this node as myself. Calls name a keyspace, and optionally a collection inside it, and are
 * routed to the matching overlay. When the keyspace is unknown, the routed calls do nothing or
 * return false or null, so a collection can only be created after its keyspace exists. The add,
 * remove, merge and compare operations come as keyspace-level and collection-level overloads,
 * chosen by whether a collection ID is passed.
 */
package pt.unl.fct.di.novasys.nimbus.partialoverlays.graph.structures;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

public class OverlayManager {

    private Map<String, KeyspaceOverlay> overlays;

    private ReplicaID myself;

    public OverlayManager(ReplicaID myself) {
        this.myself = myself;
        this.overlays = new HashMap<>();
    }

    public ReplicaID getMyself() {
        return myself;
    }

    public Collection<KeyspaceOverlay> getOverlays() {
        return overlays.values();
    }

    public boolean containsKeySpace(String keySpaceID) {
        return overlays.containsKey(keySpaceID);
    }

    /**
     * An existing keyspace is kept as is; the new overlay copies the replica set, so later edits
     * to the argument do not reach it.
     */
    public void createKeySpace(String keySpaceID, ReplicaID owner, Set<ReplicaID> replicas) {
        if (containsKeySpace(keySpaceID)) return;
        KeyspaceOverlay keySpace = new KeyspaceOverlay(keySpaceID, myself, owner, replicas);
        overlays.put(keySpaceID, keySpace);
    }

    public void deleteKeySpace(String keySpaceID) {
        overlays.remove(keySpaceID);
    }

    public void createCollection(String keySpaceID, String collectionID, ReplicaID owner, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID)) return;
        overlays.get(keySpaceID).createCollection(collectionID, owner, replicas);
    }

    public void deleteCollection(String keySpaceID, String collectionID) {
        if (!containsKeySpace(keySpaceID)) return;
        overlays.get(keySpaceID).deleteCollection(collectionID);
    }

    /**
     * Adds to the keyspace's own replica set, not to any collection; the overload taking a
     * collection ID targets a collection instead.
     */
    public void addReplicas(String keySpaceID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID)) return;
        for (ReplicaID replica : replicas)
            overlays.get(keySpaceID).addReplica(replica);
    }

    public void removeReplicas(String keySpaceID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID)) return;
        for (ReplicaID replica : replicas)
            overlays.get(keySpaceID).removeReplica(replica);
    }

    /**
     * Reconciles the keyspace's own state with a received one through the version-vector merge;
     * the changed flag it returns is dropped here.
     */
    public void mergeReplicas(String keySpaceID, GenericOverlayState state) {
        if (!containsKeySpace(keySpaceID)) return;
        overlays.get(keySpaceID).merge(state);
    }

    /**
     * Each replica goes through KeyspaceOverlay.addReplica, which skips an unknown collection, so
     * a missing collection leaves the call without effect.
     */
    public void addReplicas(String keySpaceID, String collectionID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID)) return;
        for (ReplicaID replica : replicas)
            overlays.get(keySpaceID).addReplica(collectionID, replica);
    }

    public void removeReplicas(String keySpaceID, String collectionID, Set<ReplicaID> replicas) {
        if (!containsKeySpace(keySpaceID)) return;
        for (ReplicaID replica : replicas)
            overlays.get(keySpaceID).removeReplica(collectionID, replica);
    }

    public void mergeReplicas(String keySpaceID, String collectionID, GenericOverlayState state) {
        if (!containsKeySpace(keySpaceID)) return;
        overlays.get(keySpaceID).mergeReplicas(collectionID, state);
    }

    /**
     * True only when the keyspace exists and its hash over owner, replicas and vector equals the
     * given value; collection states are not part of that hash.
     */
    public boolean compare(String keySpaceID, int replicasHashCode) {
        if (!containsKeySpace(keySpaceID)) return false;
        return overlays.get(keySpaceID).hashCode() == replicasHashCode;
    }

    public boolean compare(String keySpaceID, String collectionID, int replicasHashCode) {
        if (!containsKeySpace(keySpaceID)) return false;
        return overlays.get(keySpaceID).compare(collectionID, replicasHashCode);
    }

    /**
     * Null for an unknown keyspace or collection; otherwise the live set, so changes made by the
     * caller alter the overlay.
     */
    public Set<ReplicaID> getReplicas(String keySpaceID, String collectionID) {
        if (!containsKeySpace(keySpaceID)) return null;
        return overlays.get(keySpaceID).getCollectionReplicas(collectionID);
    }

    public Set<ReplicaID> getReplicas(String keySpaceID) {
        if (!containsKeySpace(keySpaceID)) return null;
        return overlays.get(keySpaceID).getReplicas();
    }

    /**
     * Returns the live KeyspaceOverlay typed as its parent, or null, in the form
     * GenericOverlayState.serializer accepts.
     */
    public GenericOverlayState getState(String keySpaceID) {
        if (!containsKeySpace(keySpaceID)) return null;
        return overlays.get(keySpaceID);
    }

    public GenericOverlayState getState(String keySpaceID, String collectionID) {
        if (!containsKeySpace(keySpaceID)) return null;
        return overlays.get(keySpaceID).getState(collectionID);
    }

}
