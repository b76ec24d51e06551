/*
 * Reply with the fixed ID 604 reporting the status of deleting a collection. It can name the key
 * space and collection, and passes an optional message and request ID to the common base. The two
 * constructors that take only a status and an optional message leave keySpace and collectionID
 * null, so callers of the getters must handle null.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

public class DeleteCollectionReply extends CommonReply{
    public static final short REPLY_ID = 604;
    private String collectionID;
    private String keySpace;

    public DeleteCollectionReply(CommonOperationStatus status) {
        super(status, REPLY_ID);
    }

    public DeleteCollectionReply(CommonOperationStatus status, String message) {
        super(status, message, REPLY_ID);
    }

    public DeleteCollectionReply(String keySpace, String collectionID, CommonOperationStatus status) {
        super(status, REPLY_ID);
        this.keySpace = keySpace;
        this.collectionID = collectionID;
    }

    public DeleteCollectionReply(String keySpace, String collectionID, CommonOperationStatus status, String message) {
        super(status, message, REPLY_ID);
        this.keySpace = keySpace;
        this.collectionID = collectionID;
    }

    public DeleteCollectionReply(String keySpace, String collectionID, CommonOperationStatus status, String message, String reqID) {
        // Only this form passes a request ID, placing it between the message and the reply ID in
        // the parent call.
        super(status, message, reqID,REPLY_ID);
        this.keySpace = keySpace;
        this.collectionID = collectionID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public String getKeySpace() {
        return keySpace;
    }
}
