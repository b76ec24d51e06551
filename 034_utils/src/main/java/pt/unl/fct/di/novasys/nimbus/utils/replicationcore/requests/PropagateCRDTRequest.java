/*
 * Request carrying an object identifier and a NimbusCRDT to be propagated, under a fixed request
 * ID passed to the superclass.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;

public class PropagateCRDTRequest extends ProtoRequest {
    public static final short REQUEST_ID = 449;

    private String objectID;

    /**
     * Holds the full NimbusCRDT rather than a NimbusDelta, unlike DeliverStateNotification.
     */
    private NimbusCRDT crdt;

    public PropagateCRDTRequest(String objectID, NimbusCRDT crdt) {
        super(REQUEST_ID);
        this.objectID = objectID;
        this.crdt = crdt;
    }

    public NimbusCRDT getNimbusCRDT() {
        return crdt;
    }

    public String getObjectID() {
        return objectID;
    }
}
