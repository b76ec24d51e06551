/*
 * Reply 613 that returns an operation's result as a live object, with the execute context (type,
 * key space, collection, key) kept by CommonExecuteReply. ExecuteJSONReply instead turns its
 * result into text.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonExecuteReply;

/**
 * Reply with ID 613 carrying an operation's result as the object itself.
 */
public class ExecuteObjectReply extends CommonExecuteReply {

    public static final short REPLY_ID = 613;

    private final Object result;

    /**
     * The only constructor, so every context field and reqID must be passed, even if null.
     */
    public ExecuteObjectReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key,
            String message, Object result, String reqID) {
        super(status, type, keySpace, collection, key, message, reqID, REPLY_ID);
        // Stored by reference without conversion; a null result is kept as null.
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
