package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonExecuteReply;

/**
 * Reply with ID 609 to a request the receiver does not support or whose operation it cannot run.
 * With no arguments the status is NOT_SUPPORTED.
 */
public class NotSupportedReply extends CommonExecuteReply {

    public static final short REPLY_ID = 609;

    public NotSupportedReply() {
        super(CommonOperationStatus.NOT_SUPPORTED, REPLY_ID);
    }

    public NotSupportedReply(CommonOperationStatus status, String message) {
        super(status, message, REPLY_ID);
    }

    public NotSupportedReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key, String message) {
        super(status, type, keySpace, collection, key, message, null, REPLY_ID);
    }

    public NotSupportedReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key, String message, String reqID) {
        super(status, type, keySpace, collection, key, message, reqID, REPLY_ID);
    }
}
