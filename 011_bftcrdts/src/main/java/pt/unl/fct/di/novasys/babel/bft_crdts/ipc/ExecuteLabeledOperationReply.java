/*
 * Reply to an execute request that returns the decoded operation with its id and causal label,
 * under the fixed reply id 501.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.ipc;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonExecuteReply;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class ExecuteLabeledOperationReply extends CommonExecuteReply {

    public static final short REPLY_ID = 501;

    private final Bytes opId;
    private final CausalLabel label;
    /**
     * Kept as an object, unlike the bytes-only payload of the delivery notification, so the
     * receiver gets the operation itself.
     */
    private final CommonOperation operation;

    public ExecuteLabeledOperationReply(CommonOperationStatus status, String keySpace, String collection, Bytes opId,
                                        CommonOperation operation, CausalLabel label) {
        // The type is read from operation, so a null operation throws NullPointerException here
        // before any field is set.
        super(status, operation.getOperationType(), keySpace, collection, null, REPLY_ID);
        this.opId = opId;
        this.label = label;
        this.operation = operation;
    }

    public Bytes getOpId() {
        return opId;
    }

    public CausalLabel getLabel() {
        return label;
    }

    public CommonOperation getOperation() {
        return operation;
    }
}
