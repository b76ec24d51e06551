/*
 * Reply carrying the status of a collection deletion and, when known, the keyspace and collection
 * ID of the deleted collection. The constructors differ in whether they also pass a message and a
 * request ID to CommonReply. Those taking only a status leave both identifiers null, and the
 * getters then return that null as is.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/** Reply to a collection deletion, optionally identifying the deleted collection. */
public class DeleteCollectionReply extends CommonReply {
    public final static short REPLY_ID = 604;

    private final String collectionID;
    private final String keySpace;

    /**
     * Status-only form, for when no collection was identified; keySpace and collectionID stay
     * null.
     */
    public DeleteCollectionReply(CommonOperationStatus status) {
        super(status, REPLY_ID);
        this.keySpace = null;
        this.collectionID = null;
    }

    public DeleteCollectionReply(CommonOperationStatus status, String message) {
        super(status, message, REPLY_ID);
        this.keySpace = null;
        this.collectionID = null;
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

    /**
     * Only form that forwards a request ID, handed to CommonReply before the reply ID.
     */
    public DeleteCollectionReply(String keySpace, String collectionID, CommonOperationStatus status, String message, String reqID) {
        super(status, message, reqID, REPLY_ID);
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
