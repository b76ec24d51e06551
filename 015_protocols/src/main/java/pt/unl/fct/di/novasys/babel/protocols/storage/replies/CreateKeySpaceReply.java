/*
 * Reply 601 to a key-space creation, naming the key space. Status and optional message are kept by
 * CommonReply.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/**
 * Reply with ID 601 for a key-space creation.
 */
public class CreateKeySpaceReply extends CommonReply {

    public static final short REPLY_ID = 601;

    private final String keySpace;

    /**
     * Message and request ID are null.
     */
    public CreateKeySpaceReply(String keySpace, CommonOperationStatus status) {
        super(status, REPLY_ID);
        this.keySpace = keySpace;
    }

    /**
     * Neither constructor takes a request ID, so getReqID() is always null on this reply.
     */
    public CreateKeySpaceReply(String keySpace, CommonOperationStatus status, String message) {
        super(status, message, REPLY_ID);
        this.keySpace = keySpace;
    }

    public String getKeySpace() {
        return keySpace;
    }
}
