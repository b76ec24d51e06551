/*
 * Carries, under reply id 640, the answer to a remote operation: the id of the target, a
 * CommonOperationStatus, a DeltaCausalCRDT and a text message. Fields are set once in the
 * constructor and only read afterwards through getters.
 */
package pt.unl.fct.di.novasys.nimbus.utils.core.replies;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/**
 * Outcome of an operation run for a remote replica, answering ExecuteOperationRequest.
 */
public class ExecuteOperationReply extends ProtoReply {

    public static final short REPLY_ID = 640;

    private NimbusID nimbusID;
    private CommonOperationStatus status;
    private DeltaCausalCRDT crdt;
    private String message;

    /**
     * Stores each argument as given with no null check, so a caller may leave the CRDT or message
     * null and readers must allow for that.
     */
    public ExecuteOperationReply(NimbusID nimbusID, CommonOperationStatus status, DeltaCausalCRDT crdt, String message) {
        super(REPLY_ID);
        this.nimbusID = nimbusID;
        this.status = status;
        this.crdt = crdt;
        this.message = message;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public CommonOperationStatus getStatus() {
        return status;
    }

    public DeltaCausalCRDT getCRDT() {
        return crdt;
    }

    public String getMessage() {
        return message;
    }
}
