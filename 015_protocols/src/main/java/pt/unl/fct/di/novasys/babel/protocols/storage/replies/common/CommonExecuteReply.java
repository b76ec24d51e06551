/*
 * Base of the execute replies: it adds operation type, key space, collection and key to the
 * status, message and request ID held by CommonReply. Its four constructors all funnel into the
 * eight-argument one, filling what they omit with null. So a reply built with the short forms
 * answers every getter here with null, and a caller must check before using the context. The
 * fields are final, set once in that constructor.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies.common;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * Base of the replies to an ExecuteRequest: besides the status, it names the operation type and
 * the key space, collection and object (key) the operation touched. Any of these may be null.
 */
public abstract class CommonExecuteReply extends CommonReply {

    private final CommonOperationType type;
    private final String keySpace;
    private final String collection;
    private final String key;

    /**
     * All six context and metadata values become null, leaving only status and reply ID.
     */
    public CommonExecuteReply(CommonOperationStatus status, short replyID) {
        this(status, null, null, null, null, null, null, replyID);
    }

    /**
     * Keeps a message but no operation context and no reqID, as NotSupportedReply(status, message)
     * uses it.
     */
    public CommonExecuteReply(CommonOperationStatus status, String message, short replyID) {
        this(status, null, null, null, null, message, null, replyID);
    }

    /**
     * Context without message or reqID; both are passed as null.
     */
    public CommonExecuteReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key, short replyID) {
        this(status, type, keySpace, collection, key, null, null, replyID);
    }

    /**
     * The one constructor the others delegate to; argument order is status, context, message,
     * reqID, reply ID.
     */
    public CommonExecuteReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key,
            String message, String reqID, short replyID) {
        // Message and reqID are stored by CommonReply, so they are read through getMessage and
        // getReqID there.
        super(status, message, reqID, replyID);
        this.type = type;
        this.keySpace = keySpace;
        this.collection = collection;
        this.key = key;
    }

    public CommonOperationType getType() {
        return type;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public String getCollection() {
        return collection;
    }

    public String getKey() {
        return key;
    }
}
