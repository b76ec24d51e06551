// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

import java.util.Queue;

public class OutConnectionFailed<T> extends ChannelEvent {

    public static final short EVENT_ID = 4;

    private final Host node;
    /**
     * Babel's class returns these from getPendingMessages; this stub only counts them in toString.
     */
    private final Queue<T> pendingMessages;
    private final Throwable cause;

    public OutConnectionFailed(Host node, Queue<T> pendingMessages, Throwable cause) {
        super(EVENT_ID);
        this.node = node;
        this.pendingMessages = pendingMessages;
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
        return "OutConnectionFailed{node=" + node + ", pending=" + pendingMessages.size() + ", cause=" + cause + "}";
    }
}
