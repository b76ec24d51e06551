// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.data.Host;

@FunctionalInterface
public interface MessageSentHandler<T extends ProtoMessage> {

    void onMessageSent(T msg, Host to, short destProto, int channelId);
}
