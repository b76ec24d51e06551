/*
 * Reply with the fixed ID 603 reporting the status of deleting a key space, holding the key space
 * name and passing an optional message and request ID to the common base.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

public class DeleteKeySpaceReply extends CommonReply {

    public static final short REPLY_ID = 603;

    private String keySpace;

    public DeleteKeySpaceReply(CommonOperationStatus status) {
        super(status, REPLY_ID);
        // Set to null explicitly when only a status is known, so getKeySpace returns null for
        // replies built this way.
        this.keySpace = null;
    }
    public DeleteKeySpaceReply(String keySpace, CommonOperationStatus status) {
        super(status, REPLY_ID);
        this.keySpace = keySpace;
    }

    public DeleteKeySpaceReply(String keySpace, CommonOperationStatus status, String message) {
        super(status,message, REPLY_ID);
        this.keySpace = keySpace;
    }

    public DeleteKeySpaceReply(String keySpace, CommonOperationStatus status, String message, String reqID) {
        super(status, message,reqID, REPLY_ID);
        this.keySpace = keySpace;
    }

    public String getKeySpace() {
        return keySpace;
    }
}
