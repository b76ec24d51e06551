package pt.unl.fct.di.novasys.babel.protocols.storage.notifications;

import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.common.CommonNotification;

/**
 * Notification with ID 609 raised by a storage adapter that lost its server; the message says why.
 */
public class ServerDownNotification extends CommonNotification {
    public static final short NOTIFICATION_ID = 609;

    public ServerDownNotification(String message) {
        super(message, NOTIFICATION_ID);
    }
}
