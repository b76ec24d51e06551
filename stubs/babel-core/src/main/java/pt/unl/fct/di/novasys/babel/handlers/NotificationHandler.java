// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

@FunctionalInterface
public interface NotificationHandler<T extends ProtoNotification> {

    void uponNotification(T notification, short sourceProto);
}
