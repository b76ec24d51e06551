/*
 * Request asking for a CommonOperation to be run against the item named by a NimbusID, under a
 * fixed request ID.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class ExecuteOperationRequest extends ProtoRequest {
    public final static short REQUEST_ID = 640;

    private NimbusID nimbusID;
    private CommonOperation operation;

    /**
     * Both fields are set only here, and this class offers no setters, only getters.
     */
    public ExecuteOperationRequest(NimbusID nimbusID, CommonOperation operation) {
        super(REQUEST_ID);
        this.nimbusID = nimbusID;
        this.operation = operation;
    }

    public CommonOperation getOperation() {
        return operation;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }
}
