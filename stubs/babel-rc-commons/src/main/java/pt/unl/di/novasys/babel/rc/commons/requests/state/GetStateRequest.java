// Stand-in for the replication-core commons library (pt.unl.di.novasys.babel.rc.commons): asks the storage for the full state of one object.
package pt.unl.di.novasys.babel.rc.commons.requests.state;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class GetStateRequest extends ProtoRequest {

    public static final short REQUEST_ID = 520;

    private final String objectID;

    public GetStateRequest(String objectID) {
        super(REQUEST_ID);
        this.objectID = objectID;
    }

    public String getObjectID() {
        return objectID;
    }
}
