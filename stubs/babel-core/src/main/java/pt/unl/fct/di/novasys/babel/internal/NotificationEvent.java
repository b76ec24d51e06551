// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

public class NotificationEvent extends InternalEvent {

    private final ProtoNotification notification;
    private final short emitterID;

    public NotificationEvent(ProtoNotification notification, short emitterID) {
        super(EventType.NOTIFICATION);
        this.notification = notification;
        this.emitterID = emitterID;
    }

    public ProtoNotification getNotification() {
        return notification;
    }

    public short getEmitterID() {
        return emitterID;
    }
}
