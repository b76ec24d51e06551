/*
 * Reply 616 to a change of key-space settings, naming the key space. Status, message and optional
 * request ID are kept by CommonReply.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/**
 * Reply with ID 616 for a change of key-space settings.
 */
public class ModifyKeySpaceReply extends CommonReply {

    public static final short REPLY_ID = 616;

    private final String keySpace;

    /**
     * reqID is left null by CommonReply.
     */
    public ModifyKeySpaceReply(String keySpace, CommonOperationStatus status, String message) {
        super(status, message, REPLY_ID);
        this.keySpace = keySpace;
    }

    /**
     * Keeps reqID so getReqID() can tie the reply to its request.
     */
    public ModifyKeySpaceReply(String keySpace, CommonOperationStatus status, String message, String reqID) {
        super(status, message, reqID, REPLY_ID);
        this.keySpace = keySpace;
    }

    public String getKeySpace() {
        return keySpace;
    }
}
