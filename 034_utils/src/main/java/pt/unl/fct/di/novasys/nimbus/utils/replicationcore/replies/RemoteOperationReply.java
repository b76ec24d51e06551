/*
 * Reply reporting the outcome of an operation on the item named by a NimbusID. It carries a
 * CommonOperationStatus, a delta-causal CRDT and a text message, all set once in the constructor
 * and read through getters.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class RemoteOperationReply extends ProtoReply {

    public static final short REPLY_ID = 640;

    private NimbusID nimbusID;
    private CommonOperationStatus status;
    private DeltaCausalCRDT crdt;

    private String message;

    /**
     * No argument is checked, so the crdt and message are null whenever the caller passes null,
     * and the getters return exactly what was given.
     */
    public RemoteOperationReply(NimbusID nimbusID, CommonOperationStatus status, DeltaCausalCRDT crdt, String message) {
        super(REPLY_ID);

        this.nimbusID = nimbusID;
        this.status = status;
        this.crdt = crdt;
        this.message = message;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public DeltaCausalCRDT getCRDT() {
        return crdt;
    }

    public CommonOperationStatus getStatus() { return status;}

    public String getMessage() {
        return message;
    }
}
