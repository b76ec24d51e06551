/*
 * Reply 612 that returns an operation's result as a byte array. It is built either with status
 * alone or with the full execute context handed to CommonExecuteReply.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonExecuteReply;

/**
 * Reply with ID 612 carrying an operation's result as raw bytes.
 */
public class ExecutePayloadReply extends CommonExecuteReply {

    public static final short REPLY_ID = 612;

    private final byte[] payload;

    /**
     * The short form leaves type, keySpace, collection, key, message and reqID all null.
     */
    public ExecutePayloadReply(CommonOperationStatus status, byte[] payload) {
        super(status, REPLY_ID);
        this.payload = payload;
    }

    public ExecutePayloadReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key,
            String message, byte[] payload, String reqID) {
        super(status, type, keySpace, collection, key, message, reqID, REPLY_ID);
        // The array is not copied, so getPayload returns the same array the caller passed in.
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
