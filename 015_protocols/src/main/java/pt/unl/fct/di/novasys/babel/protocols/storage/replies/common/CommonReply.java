/*
 * Root of the storage replies, holding the status, an optional message and the ID of the request
 * answered. Its two shorter constructors fill the missing values with null and delegate to the
 * four-argument one. toString is shared by every subclass through getClass().
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies.common;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;

/**
 * Base of the storage replies: a status, an optional message and the ID of the request answered
 * (null when not given).
 */
public abstract class CommonReply extends ProtoReply {

    private final CommonOperationStatus status;
    private final String message;
    private final String reqID;

    /**
     * Message and reqID are both null.
     */
    public CommonReply(CommonOperationStatus status, short replyID) {
        this(status, null, null, replyID);
    }

    /**
     * reqID is null, so replies made this way carry no link to a request.
     */
    public CommonReply(CommonOperationStatus status, String message, short replyID) {
        this(status, message, null, replyID);
    }

    /**
     * The reply ID goes to ProtoReply; the three values are stored as given, nulls included.
     */
    public CommonReply(CommonOperationStatus status, String message, String reqID, short replyID) {
        super(replyID);
        this.status = status;
        this.message = message;
        this.reqID = reqID;
    }

    public CommonOperationStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getReqID() {
        return reqID;
    }

    @Override
    public String toString() {
        // Prints the runtime class's simple name, so a CreateReply with a null message prints as
        // "CreateReply{status=" followed by the status and "}". A non-null message adds ",
        // message=..."; reqID is never printed.
        return getClass().getSimpleName() + "{status=" + status + (message == null ? "" : ", message=" + message) + "}";
    }
}
