// Stand-in for the replication-core commons library (pt.unl.di.novasys.babel.rc.commons): hands the storage a peer's version vector of one object.
package pt.unl.di.novasys.babel.rc.commons.notifications.state;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class DeliverVersionVectorNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 724;

    private final String objectID;
    private final VersionVector versionVector;
    private final UUID mid;

    public DeliverVersionVectorNotification(String objectID, VersionVector versionVector, UUID mid) {
        super(NOTIFICATION_ID);
        this.objectID = objectID;
        this.versionVector = versionVector;
        this.mid = mid;
    }

    public String getObjectID() {
        return objectID;
    }

    public VersionVector getVersionVector() {
        return versionVector;
    }

    public UUID getMid() {
        return mid;
    }
}
