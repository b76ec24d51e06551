package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications;

import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.ReplicationUnit;

/**
 * Notifies that the membership of a replication unit/overlay has changed.
 */
public class ReplicasModificationNotification extends ProtoNotification {

    /**
     * Must stay distinct from the other overlay notification IDs, such as 650 and 656, because
     * handlers are subscribed by ID.
     */
    public static final short NOTIFICATION_ID = 652;

    //Space associated to notification
    private String keySpaceID;

    //Collection associated with the notification
    private String collectionID;

    //Do I replicate key spaces or collections?
    private ReplicationUnit repUnit;

    // List of replicas that are now part of the replication unit overlay
    private Set<ReplicaID> replicas;

    // Updated propagation tags
    private Map<NimbusMetadataTags, String> propagationTags;

    // List of replicas that left the replication unit overlay
    private Set<ReplicaID> removedReplicas;

    // This is the constructor for Collection-level replication unit overlays
    public ReplicasModificationNotification(String spaceID, String collID, Set<ReplicaID> replicas,
                                            Map<NimbusMetadataTags, String> updatedPropagationTags) {
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        this.collectionID = collID;
        // The caller's set is kept by reference, so later changes to it are visible to every
        // receiver.
        this.replicas = replicas;
        this.repUnit = ReplicationUnit.COLLECTION;

        this.propagationTags = updatedPropagationTags;
    }

    // This is the constructor for Key-Space level replication unit overlays
    public ReplicasModificationNotification(String spaceID, Set<ReplicaID> replicas) {
        // Unlike the collection constructor, this leaves propagationTags unset, so
        // getPropagationTags returns null for key-space notifications.
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        // A null collectionID is what a key-space unit carries; check isReplicatingKeySpace before
        // using getCollectionID.
        this.collectionID = null;
        this.replicas = replicas;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    // Key-space level overlay change carrying both the added and the removed replicas
    public ReplicasModificationNotification(String spaceID, Set<ReplicaID> addedReplicas, Set<ReplicaID> removedReplicas) {
        this(spaceID, addedReplicas);
        this.removedReplicas = removedReplicas;
    }

    // Collection-level overlay change carrying both the added and the removed replicas
    public ReplicasModificationNotification(String spaceID, String collID, Set<ReplicaID> addedReplicas,
                                            Set<ReplicaID> removedReplicas) {
        this(spaceID, collID, addedReplicas, (Map<NimbusMetadataTags, String>) null);
        this.removedReplicas = removedReplicas;
    }

    public Set<ReplicaID> getRemovedReplicas() {
        return removedReplicas;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public Set<ReplicaID> getReplicas() {
        return replicas;
    }

    public ReplicationUnit getReplicationUnit() {
        return repUnit;
    }

    public Map<NimbusMetadataTags, String> getPropagationTags() {
        return propagationTags;
    }

    public boolean isReplicatingKeySpace() {
        return repUnit == ReplicationUnit.KEYSPACE;
    }

    public boolean isReplicatingCollection() {
        return repUnit == ReplicationUnit.COLLECTION;
    }
}
