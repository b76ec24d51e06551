// Stand-in for the replication-core commons library (pt.unl.di.novasys.babel.rc.commons): tells whether a version vector holds state the storage has not seen.
package pt.unl.di.novasys.babel.rc.commons.notifications.state;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class VersionVectorChangesNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 722;

    private final String objectID;
    private final boolean hasUnseenState;
    private final UUID mid;

    public VersionVectorChangesNotification(String objectID, boolean hasUnseenState, UUID mid) {
        super(NOTIFICATION_ID);
        this.objectID = objectID;
        this.hasUnseenState = hasUnseenState;
        this.mid = mid;
    }

    public String getObjectID() {
        return objectID;
    }

    public boolean hasUnseenState() {
        return hasUnseenState;
    }

    public UUID getMid() {
        return mid;
    }
}
