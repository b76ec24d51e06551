/*
 * Base for notifications about one collection inside a key space, adding the key space ID,
 * collection ID and operation type to the common notification data. The two constructors differ
 * only in whether a message is handed to the parent, and both set the same three fields. Those
 * fields have getters and no setters here, so they keep their constructor values.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.notifications.common;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public abstract class CommonUnitNotification extends CommonNotification {
    private String keySpaceID;
    private String collectionID;
    private CommonOperationType type;

    public CommonUnitNotification(String keySpaceID, String collectionID, CommonOperationType type, String message, short notificationID){
        super(message, notificationID);
        this.type = type;
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
    }
    public CommonUnitNotification(String keySpaceID, String collectionID, CommonOperationType type,short notificationID){
        super(notificationID);
        this.type = type;
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
    }

    public String getKeySpaceID() {
        return keySpaceID ;
    }

    public String getCollectionID() {
        return collectionID ;
    }

    public CommonOperationType getType() {
        return type;
    }
}
