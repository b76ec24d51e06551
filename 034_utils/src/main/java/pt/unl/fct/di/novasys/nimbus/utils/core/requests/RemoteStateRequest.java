package pt.unl.fct.di.novasys.nimbus.utils.core.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/**
 * Asks the replication core for the state of a keyspace or collection held by another replica.
 */
public class RemoteStateRequest extends ProtoRequest {

    public final static short REQUEST_ID = 643;

    private NimbusID nimbusID;

    public RemoteStateRequest(NimbusID nimbusID) {
        super(REQUEST_ID);
        this.nimbusID = nimbusID;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }
}
