// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel.simpleclientserver.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

public class ServerFailedEvent extends ChannelEvent {

    public static final short EVENT_ID = 303;

    private final Host server;
    private final Throwable cause;

    public ServerFailedEvent(Host server, Throwable cause) {
        super(EVENT_ID);
        this.server = server;
        this.cause = cause;
    }

    public Host getServer() {
        return server;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "ServerFailedEvent{server=" + server + ", cause=" + cause + "}";
    }
}
