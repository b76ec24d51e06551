/*
 * Reply 610 to an operation that yields no data. It has three constructors that pass growing
 * amounts of context to CommonExecuteReply; the reply adds no fields of its own.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonExecuteReply;

/**
 * Reply with ID 610 to an executed operation that returns no data, only its status.
 */
public class ExecuteStatusReply extends CommonExecuteReply {

    public static final short REPLY_ID = 610;

    /**
     * Only the status is set; every context field, the message and reqID stay null.
     */
    public ExecuteStatusReply(CommonOperationStatus status) {
        super(status, REPLY_ID);
    }

    /**
     * Passes null as reqID, so this form can't be matched to a request.
     */
    public ExecuteStatusReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key, String message) {
        super(status, type, keySpace, collection, key, message, null, REPLY_ID);
    }

    /**
     * The full form: same as the previous constructor but with reqID kept for matching.
     */
    public ExecuteStatusReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key, String message, String reqID) {
        super(status, type, keySpace, collection, key, message, reqID, REPLY_ID);
    }
}
