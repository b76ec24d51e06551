package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/**
 * Reply with ID 607 to a key space or collection delete that names neither.
 */
public class DeleteReply extends CommonReply {

    public static final short REPLY_ID = 607;

    public DeleteReply(CommonOperationStatus status) {
        super(status, REPLY_ID);
    }
}
