/*
 * Reports, for one object, whether a merge happened and, optionally, the NimbusDelta it produced.
 * It is sent as a Babel notification with a fixed ID.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class MergeNotification extends ProtoNotification {

    /**
     * Fixed identifier given to the superclass by both constructors.
     */
    public static final short NOTIFICATION_ID = 723;

    private String objectID;
    private boolean merged;
    private NimbusDelta resultingMerge;

    public MergeNotification(String objectID, boolean merged, NimbusDelta resultingMerge) {
        super(NOTIFICATION_ID);
        this.objectID = objectID;
        this.merged = merged;
        this.resultingMerge = resultingMerge;
    }

    /**
     * The two-argument form leaves the resulting merge null, so getResultingMerge returns null for
     * notifications built this way.
     */
    public MergeNotification(String objectID, boolean merged) {
        super(NOTIFICATION_ID);
        this.objectID = objectID;
        this.merged = merged;
        this.resultingMerge = null;
    }

    public boolean isMerged() { return this.merged; }

    public NimbusDelta getResultingMerge() { return this.resultingMerge; }
    public String getObjectID() { return objectID; }
}
