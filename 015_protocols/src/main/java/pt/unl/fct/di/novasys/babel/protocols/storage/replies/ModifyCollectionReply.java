/*
 * Reply 617 to a change of collection settings, naming the key space and collection. Status,
 * message and optional request ID are kept by CommonReply.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/**
 * Reply with ID 617 for a change of collection settings.
 */
public class ModifyCollectionReply extends CommonReply {

    public static final short REPLY_ID = 617;

    private final String keySpace;
    private final String collectionID;

    /**
     * Without reqID, which CommonReply then sets to null.
     */
    public ModifyCollectionReply(String keySpace, String collectionID, CommonOperationStatus status, String message) {
        super(status, message, REPLY_ID);
        this.keySpace = keySpace;
        this.collectionID = collectionID;
    }

    /**
     * Same as the previous constructor, but the request ID is kept so the reply can be matched to
     * its request.
     */
    public ModifyCollectionReply(String keySpace, String collectionID, CommonOperationStatus status, String message, String reqID) {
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
