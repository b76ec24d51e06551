package pt.unl.fct.di.novasys.babel.protocols.storage.notifications.common;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Base of the storage notifications, with an optional message (null when not given).
 */
public abstract class CommonNotification extends ProtoNotification {

    private final String message;

    public CommonNotification(String message, short notificationID) {
        super(notificationID);
        this.message = message;
    }

    public CommonNotification(short notificationID) {
        this(null, notificationID);
    }

    public String getMessage() {
        return message;
    }
}
