package pt.unl.fct.di.novasys.babel.protocols.storage.notifications.common;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * Base of the notifications about one object of a collection. The response ID, when given, names
 * the request this data answers (null otherwise).
 */
public abstract class CommonDataNotification extends CommonUnitNotification {
    private final String objectID;
    private final String responseID;

    public CommonDataNotification(String keySpaceID, String collectionID, String objectID, CommonOperationType type, short notificationID) {
        this(keySpaceID, collectionID, objectID, type, null, notificationID);
    }

    public CommonDataNotification(String keySpaceID, String collectionID, String objectID, CommonOperationType type, String responseID, short notificationID) {
        super(keySpaceID, collectionID, type, notificationID);
        this.objectID = objectID;
        this.responseID = responseID;
    }

    public String getObjectID() {
        return objectID;
    }

    public String getResponseID() {
        return responseID;
    }
}
