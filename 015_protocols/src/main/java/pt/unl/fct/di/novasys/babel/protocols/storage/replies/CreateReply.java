package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/**
 * Reply with ID 606 to a key space or collection creation that names neither.
 */
public class CreateReply extends CommonReply {

    public static final short REPLY_ID = 606;

    public CreateReply(CommonOperationStatus status) {
        super(status, REPLY_ID);
    }
}
