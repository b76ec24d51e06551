/*
 * Reply 614 that returns a key space's settings. The key space name is stored here, and status,
 * message and request ID go to CommonReply.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration.KeySpaceConfig;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/**
 * Reply with ID 614 carrying the settings of a key space (null when the request failed).
 */
public class KeySpaceConfigReply extends CommonReply {

    public static final short REPLY_ID = 614;

    private final String keySpace;
    private final KeySpaceConfig config;

    /**
     * Status, message and reqID go to CommonReply; the config comes last.
     */
    public KeySpaceConfigReply(String keySpace, CommonOperationStatus status, String message, String reqID, KeySpaceConfig config) {
        super(status, message, reqID, REPLY_ID);
        this.keySpace = keySpace;
        // May be a KeySpaceConfig subclass carrying store-specific fields, so a receiver may need
        // to cast it.
        this.config = config;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public KeySpaceConfig getConfig() {
        return config;
    }
}
