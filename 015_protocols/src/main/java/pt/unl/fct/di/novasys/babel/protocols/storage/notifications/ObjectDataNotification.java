/*
 * Storage notification that delivers an object's data as a plain Java object, together with the
 * operation type and the key space, collection and object IDs kept by CommonDataNotification.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.notifications;

import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.common.CommonDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * Notification with ID 602 carrying an object's data as the object itself.
 */
public class ObjectDataNotification extends CommonDataNotification {
    public static final short NOTIFICATION_ID = 602;

    /**
     * Held by reference and returned as is, so it may be null or shared with the sender.
     */
    private final Object value;

    public ObjectDataNotification(CommonOperationType type, String keySpaceID, String collectionID, String objectID, Object value) {
        // Uses the constructor without a response ID, so getResponseID() is always null for this
        // notification.
        super(keySpaceID, collectionID, objectID, type, NOTIFICATION_ID);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
