/*
 * Request naming a single NimbusID under a fixed request ID; the constructor stores it in a field
 * that getNimbusID reads back.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class GetReplicationUnitRequest extends ProtoRequest {

    public static final short REQUEST_ID = 641;

    private NimbusID nimbusCollectionID;

    public GetReplicationUnitRequest(NimbusID nimbusID) {
        super(REQUEST_ID);
        this.nimbusCollectionID = nimbusID;
    }

    public NimbusID getNimbusID() {
        return this.nimbusCollectionID;
    }
}
