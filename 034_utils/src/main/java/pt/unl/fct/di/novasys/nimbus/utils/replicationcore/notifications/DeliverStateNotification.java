/*
 * Carries an object identifier together with a NimbusDelta as a Babel notification, tagged with a
 * fixed notification ID.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class DeliverStateNotification extends ProtoNotification {

    /**
     * Fixed identifier handed to the ProtoNotification constructor for every instance.
     */
    public static final short NOTIFICATION_ID = 721;
    private String objectID;
    private NimbusDelta crdt;

    public DeliverStateNotification(String objectID, NimbusDelta crdt) {
        super(NOTIFICATION_ID);
        this.objectID = objectID;
        this.crdt = crdt;
    }

    public NimbusDelta getNimbusCRDT() { return this.crdt; }

    public String getObjectID() {
        return objectID;
    }
}
