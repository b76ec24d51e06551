/*
 * Wraps a single Host in a Babel notification, set once in the constructor and read back through
 * getHost.
 */
package pt.unl.fct.di.novasys.babel.protocols.server.events;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class NewHostDetectedNotification extends ProtoNotification {

    /**
     * Id handed to the superclass, which tells this notification apart from other types.
     */
    public static final short NOTIFICATION_ID = 6600;
    private final Host h;

    public NewHostDetectedNotification(Host h) {
        super(NOTIFICATION_ID);
        this.h = h;
    }

    public Host getHost() {
        return h;
    }
}
