package pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.messages.IdentifiableProtoMessage;

/**
 * Raised by a disseminator for every message it delivers, carrying the message itself.
 */
public class IdentifiableMessageNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 502;

    private final IdentifiableProtoMessage message;

    public IdentifiableMessageNotification(IdentifiableProtoMessage message) {
        super(NOTIFICATION_ID);
        this.message = message;
    }

    public IdentifiableProtoMessage getMessage() {
        return message;
    }
}
