/*
 * Notification 654 reporting the new replica set of an overlay after an anti-entropy repair; the
 * three fields are final.
 */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Notifies that the replica set of a keyspace (null collection) or collection overlay was replaced after an anti-entropy repair.
 */
public class ReplicasReplacementNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 654;

    private final String keySpaceID;
    private final String collectionID;
    private final Set<ReplicaID> replicas;

    /**
     * replicas is the full replacement set, not a list of changes; a null collectionID selects the
     * keyspace overlay, so code reading getCollectionID must handle null.
     */
    public ReplicasReplacementNotification(String keySpaceID, String collectionID, Set<ReplicaID> replicas) {
        super(NOTIFICATION_ID);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.replicas = replicas;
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
}
