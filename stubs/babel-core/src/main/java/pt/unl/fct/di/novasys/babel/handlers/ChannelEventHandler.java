// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.channel.ChannelEvent;

@FunctionalInterface
public interface ChannelEventHandler<T extends ChannelEvent> {

    void handleEvent(T event, int channelId);
}
