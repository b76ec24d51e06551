/*
 * Concrete unit notification tagged with the fixed ID 608, forwarding its operation type, key
 * space, collection and optional message to the common base.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.notifications;

import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.common.CommonUnitNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public class UnitNotification extends CommonUnitNotification {
    public static final short NOTIFICATION_ID = 608;
    public UnitNotification(CommonOperationType type, String keySpaceID, String collectionID) {
        // The parent takes the two IDs before the type, so the arguments are reordered here;
        // swapping keySpaceID and collectionID would compile silently because both are strings.
        super(keySpaceID, collectionID,type, NOTIFICATION_ID);
    }

    public UnitNotification(CommonOperationType type, String keySpaceID, String collectionID, String message) {
        super(keySpaceID, collectionID,type, message, NOTIFICATION_ID);
    }
}
