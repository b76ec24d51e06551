/*
 * Groups collections under a keyspace identifier, with one replica set for the keyspace and a
 * separate set for each collection. Methods taking a collection ID, apart from containsCollection,
 * createCollection and removeCollection, first create a missing collection with an empty replica
 * set, so they never fail on an unknown collection. createCollection instead seeds the set and
 * ignores duplicates. garbageCollectDeltas walks each collection's DeltaState and drops buffered
 * deltas older than the lowest acknowledgement once enough hosts share it.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;

public class ReplicationCoreKeySpace {

    private Map<String, ReplicationCoreCollection> collections;
    private Set<ReplicaID> replicas;
    private String keySpaceID;

    /**
     * Package-private; starts with an empty replica set and no collections.
     */
    ReplicationCoreKeySpace(String keySpaceID) {
        this.keySpaceID = keySpaceID;
        this.replicas = new HashSet<>();
        this.collections = new HashMap<>();
    }

    /**
     * The given replica set is kept as is, so later replica changes here also alter the caller's
     * set.
     */
    public ReplicationCoreKeySpace(String keySpaceID, Set<ReplicaID> replicas) {
        this.keySpaceID = keySpaceID;
        this.replicas = replicas;
        this.collections = new HashMap<>();
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public Set<ReplicaID> getReplicas() { return replicas; }

    public boolean containsCollection(String collectionID) {
        return collections.containsKey(collectionID);
    }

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

    /**
     * An unknown collection is first created with an empty replica set, and then the node is
     * added.
     */
    public void addReplica(String collectionID, ReplicaID node) throws CollectionNotFoundException {
        if(!containsCollection(collectionID)) innerCreateCollection(collectionID);
        collections.get(collectionID).addReplica(node);
    }

    public boolean removeReplica(String collectionID, ReplicaID node) throws CollectionNotFoundException {
        if(!containsCollection(collectionID)) innerCreateCollection(collectionID);
        return collections.get(collectionID).removeReplica(node);
    }

    public void replaceReplicas(String collectionID, Set<ReplicaID> replicas) {
        if(!containsCollection(collectionID)) innerCreateCollection(collectionID);
        collections.get(collectionID).replaceReplicas(replicas);
    }

    /**
     * Collections created here start with a fresh empty replica set, not the keyspace's set.
     */
    private void innerCreateCollection(String collectionID) {
        if(containsCollection(collectionID)) return;
        collections.put(collectionID, new ReplicationCoreCollection(collectionID));
    }

    public void createCollection(String collectionID, Set<ReplicaID> replicas) {
        if(containsCollection(collectionID)) return;
        collections.put(collectionID, new ReplicationCoreCollection(collectionID, replicas));
    }

    public void removeCollection(String collectionID) {
        if(!containsCollection(collectionID)) return;
        collections.remove(collectionID);
    }

    public DeltaState getDeltaState(String collectionID) {
        if(!containsCollection(collectionID)) innerCreateCollection(collectionID);
        return collections.get(collectionID).getDeltaState();
    }

    public void garbageCollectDeltas(int minGCAcks) {
        ReplicationCoreCollection collection;
        DeltaState state;

        int minFanout;
        int hostsWithMinAck;

        for (ReplicationCoreCollection HCollection : this.collections.values()) {
            collection = HCollection;
            // The threshold is capped by the replica count, so a collection with 2 replicas and
            // minGCAcks 3 needs only 2 matching hosts.
            minFanout = Math.min(collection.getReplicas().size(), minGCAcks);
            state = collection.getDeltaState();
            int lowestAck = state.minAck();
            if (lowestAck == -1) continue;
            hostsWithMinAck = state.hostsWithAck(lowestAck);

            // Example: with 3 replicas, minGCAcks 2 and acks {a:5, b:5, c:8}, minFanout is 2 and
            // the lowest ack is 5. Two hosts sit at 5, so pruning runs.
            if(hostsWithMinAck >= minFanout) {
                // Keeps the entry at lowestAck itself and removes only strictly older ones;
                // lowestAck 5 drops keys 0 to 4.
                state.getBuffer().keySet().removeIf(seqNumber -> seqNumber < lowestAck);
            }
        }
    }

    public Map<String, ReplicationCoreCollection> getCollections() {
        return this.collections;
    }

    public ReplicaID getReplicaFrom(String collectionID, ReplicaID myself) {
        if(!containsCollection(collectionID)) innerCreateCollection(collectionID);
        ReplicationCoreCollection collection = collections.get(collectionID);
        // Picks a random member of the collection's replica set other than myself.
        return NimbusUtils.randomExcept(collection.getReplicas(), myself);
    }
}
