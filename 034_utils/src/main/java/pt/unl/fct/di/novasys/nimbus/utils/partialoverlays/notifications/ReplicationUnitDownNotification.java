package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.ReplicationUnit;

/**
 * Notifies that the replication unit/overlay has gone down.
 */
public class ReplicationUnitDownNotification extends ProtoNotification {

    /**
     * Must differ from the up (650) and modification (652) notification IDs, since subscribers are
     * dispatched by ID.
     */
    public static final short NOTIFICATION_ID = 656;

    //Space associated to notification
    private String keySpaceID;

    //Collection associated with the notification
    private String collectionID;

    //Do I replicate key spaces or collections?
    private ReplicationUnit repUnit;

    // This is the constructor for Collection-level replication unit overlays
    public ReplicationUnitDownNotification(String spaceID, String collID) {
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        this.collectionID = collID;
        this.repUnit = ReplicationUnit.COLLECTION;
    }

    // This is the constructor for Key-Space level replication unit overlays
    public ReplicationUnitDownNotification(String spaceID) {
        super(NOTIFICATION_ID);

        this.keySpaceID = spaceID;
        // A key-space unit has no collection, so getCollectionID returns null; check
        // isReplicatingKeyspace first.
        this.collectionID = null;
        this.repUnit = ReplicationUnit.KEYSPACE;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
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
}
