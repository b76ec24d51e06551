// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

public class InConnectionUp extends ChannelEvent {

    public static final short EVENT_ID = 2;

    private final Host node;

    public InConnectionUp(Host node) {
        super(EVENT_ID);
        this.node = node;
    }

    public Host getNode() {
        return node;
    }

    @Override
    public String toString() {
        return "InConnectionUp{node=" + node + "}";
    }
}
