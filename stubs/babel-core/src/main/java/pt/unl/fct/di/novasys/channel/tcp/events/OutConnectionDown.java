// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

public class OutConnectionDown extends ChannelEvent {

    public static final short EVENT_ID = 3;

    private final Host node;
    private final Throwable cause;

    public OutConnectionDown(Host node, Throwable cause) {
        super(EVENT_ID);
        this.node = node;
        this.cause = cause;
    }

    public Host getNode() {
        return node;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "OutConnectionDown{node=" + node + ", cause=" + cause + "}";
    }
}
