/*
 * Tracks, for the local replica, which replicas hold each keyspace and each collection within it,
 * and reaches every collection's DeltaState through its keyspace. Replica updates, delta-state
 * lookups and replica selection create a missing keyspace on demand with empty replicas.
 * createCollection and removeCollection do nothing when the keyspace is absent.
 * garbageCollectDeltas forwards one threshold to every keyspace.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceNotFoundException;

/*
    A ReplicationCoreManager contains keyspaces
    A keyspace contains a set of replicas
    A keyspace is composed of collections

    Every collection has a set of replicas
*/
public class ReplicationCoreManager {
    private static final Logger logger = LogManager.getLogger(ReplicationCoreManager.class);

    /**
     * Identity of this node, which getReplicaFrom excludes when it picks a replica.
     */
    private ReplicaID myself;

    // Maps keyspace id to a keyspace that contains replicas and collections
    private Map<String, ReplicationCoreKeySpace> keySpaces;

    public ReplicationCoreManager(ReplicaID myself) {
        this.myself = myself;
        this.keySpaces = new HashMap<>();
    }

    public boolean containsKeySpace(String keySpaceID) {
        return keySpaces.containsKey(keySpaceID);
    }

    private void innerCreateKeySpace(String keySpaceID) {
        if(containsKeySpace(keySpaceID)) return;
        ReplicationCoreKeySpace keySpace = new ReplicationCoreKeySpace(keySpaceID);
        keySpaces.put(keySpaceID, keySpace);
    }

    /**
     * Does nothing if the keyspace already exists, so its replica set is not replaced;
     * replaceReplicas does that.
     */
    public void createKeyspace(String keySpaceID, Set<ReplicaID> replicas) {
        if(containsKeySpace(keySpaceID)) return;
        ReplicationCoreKeySpace keySpace = new ReplicationCoreKeySpace(keySpaceID, replicas);
        keySpaces.put(keySpaceID, keySpace);
    }

    public void removeKeySpace(String keySpaceID) {
        if(!containsKeySpace(keySpaceID)) return;
        keySpaces.remove(keySpaceID);
    }

    /**
     * Unlike the replica methods, this does not create a missing keyspace, so the collection is
     * silently not recorded.
     */
    public void createCollection(String keySpaceID, String collectionID, Set<ReplicaID> replicas) {
        if(!containsKeySpace(keySpaceID)) return;
        keySpaces.get(keySpaceID).createCollection(collectionID, replicas);
    }

    public void removeCollection(String keySpaceID, String collectionID) {
        if(!containsKeySpace(keySpaceID)) return;
        keySpaces.get(keySpaceID).removeCollection(collectionID);
    }

    /**
     * Adds each replica to the keyspace-level set one by one; an empty input still creates the
     * keyspace.
     */
    public void addReplicas(String keySpaceID, Set<ReplicaID> replicas) {
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        for(ReplicaID replica : replicas) {
            keySpaces.get(keySpaceID).addReplica(replica);
        }
    }

    public void removeReplicas(String keySpaceID, Set<ReplicaID> replicas) {
        // Creates the keyspace even though it only removes, so removing from an unknown keyspace
        // leaves an empty one behind.
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        for(ReplicaID replica : replicas) {
            keySpaces.get(keySpaceID).removeReplica(replica);
        }
    }

    /**
     * Clears and refills the existing set rather than swapping in the argument, so the keyspace
     * keeps the same set object.
     */
    public void replaceReplicas(String keySpaceID, Set<ReplicaID> replicas) {
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        keySpaces.get(keySpaceID).replaceReplicas(replicas);
    }

    /**
     * Collection-level variant: each replica goes into the named collection's own set, which the
     * keyspace creates if absent, and the keyspace-level set is untouched.
     */
    public void addReplicas(String keySpaceID, String collectionID, Set<ReplicaID> replicas) throws KeyspaceNotFoundException {
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        for(ReplicaID replica : replicas)
            keySpaces.get(keySpaceID).addReplica(collectionID, replica);
    }

    public void removeReplicas(String keySpaceID, String collectionID, Set<ReplicaID> replicas) throws KeyspaceNotFoundException {
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        for(ReplicaID replica : replicas)
            keySpaces.get(keySpaceID).removeReplica(collectionID, replica);
    }

    public void replaceReplicas(String keySpaceID, String collectionID, Set<ReplicaID> replicas) {
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        keySpaces.get(keySpaceID).replaceReplicas(collectionID, replicas);
    }

    /**
     * Both the keyspace and the collection are created if missing, so this always returns a
     * DeltaState.
     */
    public DeltaState getDeltaState(String keySpaceID, String collectionID) {
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        return keySpaces.get(keySpaceID).getDeltaState(collectionID);
    }

    public void garbageCollectDeltas(int minGCAcks) {
        for (ReplicationCoreKeySpace keyspace : keySpaces.values()) {
            keyspace.garbageCollectDeltas(minGCAcks);
        }
    }

    public Map<String, ReplicationCoreKeySpace> getKeySpaces() {
        return this.keySpaces;
    }

    /**
     * Draws from the collection's own replica set, creating the keyspace and collection if needed.
     */
    public ReplicaID getReplicaFrom(String keySpaceID, String collectionID){
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        return keySpaces.get(keySpaceID).getReplicaFrom(collectionID, myself);
    }

    /**
     * Draws from the keyspace-level replica set, not from any collection's set.
     */
    public ReplicaID getReplicaFrom(String keySpaceID){
        if(!containsKeySpace(keySpaceID)) innerCreateKeySpace(keySpaceID);
        return NimbusUtils.randomExcept(keySpaces.get(keySpaceID).getReplicas(), myself);
    }
}
