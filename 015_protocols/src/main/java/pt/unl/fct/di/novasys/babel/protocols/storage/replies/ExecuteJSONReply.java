package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.JSONDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonExecuteReply;

/**
 * Reply with ID 611 carrying an operation's result as JSON text, written with the same Gson as
 * JSONDataNotification. The result's runtime class is kept so a receiver knows what to parse the
 * text back into; a null result gives the JSON "null" and a null type.
 */
public class ExecuteJSONReply extends CommonExecuteReply {

    public static final short REPLY_ID = 611;

    private final String jsonString;
    private final Class<? extends Object> resultType;

    public ExecuteJSONReply(CommonOperationStatus status, Object result) {
        super(status, REPLY_ID);
        this.jsonString = JSONDataNotification.gson.toJson(result);
        this.resultType = result == null ? null : result.getClass();
    }

    public ExecuteJSONReply(CommonOperationStatus status, CommonOperationType type, String keySpace, String collection, String key,
            String message, Object result, String reqID) {
        super(status, type, keySpace, collection, key, message, reqID, REPLY_ID);
        this.jsonString = JSONDataNotification.gson.toJson(result);
        this.resultType = result == null ? null : result.getClass();
    }

    public String getResult() {
        return jsonString;
    }

    public Class<? extends Object> getResultType() {
        return resultType;
    }
}
