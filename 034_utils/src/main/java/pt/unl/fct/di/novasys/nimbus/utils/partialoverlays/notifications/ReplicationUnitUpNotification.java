package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.ReplicationUnit;

/**
 * Notifies that the replication unit/overlay is up. It can be a collection or a key space overlay,
 * and it carries the known replicas of that overlay.
 */
public class ReplicationUnitUpNotification extends ProtoNotification {

    /**
     * Must differ from the modification (652) and down (656) notification IDs, since subscribers
     * are dispatched by ID.
     */
    public static final short NOTIFICATION_ID = 650;

    //Space associated to notification
    private String keySpaceID;

    //Collection associated with the notification
    private String collectionID;

    //Do I replicate key spaces or collections?
    private ReplicationUnit repUnit;

    // List of replicas that are already members of the replication unit overlay
    private Set<ReplicaID> replicas;

    // Updated propagation tags
    private Map<NimbusMetadataTags, String> propagationTags;

    // This is the constructor for Collection-level replication unit overlays
    // with existing replicas on the overlay and propagation tags
    public ReplicationUnitUpNotification(String spaceID, String collID, Set<ReplicaID> replicas,
                                         Map<NimbusMetadataTags, String> updatedPropagationTags) {
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        this.collectionID = collID;
        // The caller's set is stored by reference rather than copied, so later changes to it reach
        // receivers.
        this.replicas = replicas;
        this.repUnit = ReplicationUnit.COLLECTION;

        // Stored as given; unlike the constructors without tags, a null map passed here stays
        // null.
        this.propagationTags = updatedPropagationTags;

    }

    // This is the constructor for Collection-level replication unit overlays
    // with existing replicas on the overlay without propagation tags
    public ReplicationUnitUpNotification(String spaceID, String collID, Set<ReplicaID> replicas) {
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        this.collectionID = collID;
        this.replicas = replicas;
        this.repUnit = ReplicationUnit.COLLECTION;

        // An empty map rather than null lets handlers iterate the tags without a null check.
        this.propagationTags = new HashMap<>();
    }

    // This is the constructor for Key-Space level replication unit overlays
    // with existing replicas on the overlay without propagation tags
    public ReplicationUnitUpNotification(String spaceID, Set<ReplicaID> replicas) {
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        // A null collectionID marks a key-space unit; isReplicatingKeyspace is the check to use.
        this.collectionID = null;
        this.replicas = replicas;
        this.repUnit = ReplicationUnit.KEYSPACE;

        this.propagationTags = new HashMap<>();
    }

    // This is the constructor for Collection-level replication unit overlays
    // with a local instance as initial replica (owner) on the overlay
    // with propagation tags
    public ReplicationUnitUpNotification(String spaceID, String collID, ReplicaID owner,
                                         Map<NimbusMetadataTags, String> updatedPropagationTags) {
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        this.collectionID = collID;
        // A new mutable set is built, so the overlay starts with the owner as its only known
        // replica.
        this.replicas = new HashSet<>();
        this.replicas.add(owner);
        this.repUnit = ReplicationUnit.COLLECTION;

        this.propagationTags = updatedPropagationTags;

    }

    // This is the constructor for Collection-level replication unit overlays
    // with a local instance as initial replica (owner) on the overlay
    // without propagation tags
    public ReplicationUnitUpNotification(String spaceID, String collID, ReplicaID owner) {
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        this.collectionID = collID;
        this.replicas = new HashSet<>();
        this.replicas.add(owner);
        this.repUnit = ReplicationUnit.COLLECTION;

        this.propagationTags = new HashMap<>();
    }

    // This is the constructor for Key-Space level replication unit overlays
    // with a local instance as initial replica (owner) on the overlay
    // without propagation tags
    public ReplicationUnitUpNotification(String spaceID, ReplicaID owner) {
        // As with the collection overloads, passing a literal null here is ambiguous with the Set
        // constructor.
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        this.collectionID = null;
        this.replicas = new HashSet<>();
        this.replicas.add(owner);
        this.repUnit = ReplicationUnit.KEYSPACE;

        this.propagationTags = new HashMap<>();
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

    public boolean isReplicatingKeyspace() {
        return repUnit == ReplicationUnit.KEYSPACE;
    }

    public boolean isReplicatingCollection() {
        return repUnit == ReplicationUnit.COLLECTION;
    }

    public Map<NimbusMetadataTags, String> getPropagationTags() {
        return propagationTags;
    }
}
