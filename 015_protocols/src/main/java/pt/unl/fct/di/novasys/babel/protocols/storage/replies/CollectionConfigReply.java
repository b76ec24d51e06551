/*
 * Reply 615 that returns a collection's settings, named by key space and collection ID. Status,
 * message and request ID are kept by CommonReply, and only the config field is specific to this
 * reply.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.replies;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration.CollectionConfig;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;

/**
 * Reply with ID 615 carrying the settings of a collection (null when the request failed).
 */
public class CollectionConfigReply extends CommonReply {

    public static final short REPLY_ID = 615;

    private final String keySpace;
    private final String collectionID;
    private final CollectionConfig config;

    /**
     * Status, message and reqID go to CommonReply in that order. The identity of the collection
     * comes first and the config comes last.
     */
    public CollectionConfigReply(String keySpace, String collectionID, CommonOperationStatus status, String message, String reqID, CollectionConfig config) {
        super(status, message, reqID, REPLY_ID);
        this.keySpace = keySpace;
        this.collectionID = collectionID;
        // May hold a CollectionConfig subclass carrying store-specific settings, so a receiver may
        // need to cast it.
        this.config = config;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public CollectionConfig getConfig() {
        return config;
    }
}
