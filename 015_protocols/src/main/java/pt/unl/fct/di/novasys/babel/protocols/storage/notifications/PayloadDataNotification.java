/*
 * Storage notification that delivers an object's data as a byte array, with the operation type and
 * the key space, collection and object IDs kept by CommonDataNotification.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.notifications;

import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.common.CommonDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * Notification with ID 601 carrying an object's data as raw bytes.
 */
public class PayloadDataNotification extends CommonDataNotification {
    public static final short NOTIFICATION_ID = 601;

    /**
     * The array is not copied, so changes the sender makes to it after construction show through
     * getPayload.
     */
    private final byte[] payload;

    public PayloadDataNotification(CommonOperationType type, String keySpaceID, String collectionID, String objectID, byte[] payload) {
        super(keySpaceID, collectionID, objectID, type, NOTIFICATION_ID);
        // Goes through the constructor without a response ID, so getResponseID() is null here.
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
