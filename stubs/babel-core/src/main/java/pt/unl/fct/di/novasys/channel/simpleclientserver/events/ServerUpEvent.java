// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel.simpleclientserver.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

public class ServerUpEvent extends ChannelEvent {

    public static final short EVENT_ID = 301;

    private final Host server;

    public ServerUpEvent(Host server) {
        super(EVENT_ID);
        this.server = server;
    }

    public Host getServer() {
        return server;
    }

    @Override
    public String toString() {
        return "ServerUpEvent{server=" + server + "}";
    }
}
