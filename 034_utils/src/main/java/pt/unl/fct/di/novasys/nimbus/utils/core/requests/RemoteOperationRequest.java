/*
 * Request id 642 that pairs the id of the target object with the CommonOperation to run on it;
 * both are fixed at construction and read back through getters, with no checks on either.
 */
package pt.unl.fct.di.novasys.nimbus.utils.core.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/**
 * Asks the replication core to run an operation on a replica that holds the object.
 */
public class RemoteOperationRequest extends ProtoRequest {

    public final static short REQUEST_ID = 642;

    private NimbusID nimbusID;
    private CommonOperation operation;

    public RemoteOperationRequest(NimbusID nimbusID, CommonOperation operation) {
        super(REQUEST_ID);
        this.nimbusID = nimbusID;
        this.operation = operation;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public CommonOperation getOperation() {
        return operation;
    }
}
