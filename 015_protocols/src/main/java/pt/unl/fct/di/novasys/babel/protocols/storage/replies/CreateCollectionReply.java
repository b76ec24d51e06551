/*
 * Reply 602 to a collection creation, naming the key space and collection. Both constructors pass
 * status, and optionally message and request ID, up to CommonReply.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/**
 * Reply with ID 602 for a collection creation.
 */
public class CreateCollectionReply extends CommonReply {

    public static final short REPLY_ID = 602;

    private final String keySpace;
    private final String collectionID;

    /**
     * Message and reqID both end up null, so this form can't be matched to a specific request.
     */
    public CreateCollectionReply(String keySpace, String collectionID, CommonOperationStatus status) {
        super(status, REPLY_ID);
        this.keySpace = keySpace;
        this.collectionID = collectionID;
    }

    /**
     * Use this form when the caller needs the reply tied to its request through getReqID().
     */
    public CreateCollectionReply(String keySpace, String collectionID, CommonOperationStatus status, String message, String reqID) {
        super(status, message, reqID, REPLY_ID);
        this.keySpace = keySpace;
        this.collectionID = collectionID;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public String getCollectionID() {
        return collectionID;
    }
}
