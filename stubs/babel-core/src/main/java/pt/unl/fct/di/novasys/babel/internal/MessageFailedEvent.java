// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

import pt.unl.fct.di.novasys.network.data.Host;

public class MessageFailedEvent extends InternalEvent {

    private final BabelMessage msg;
    private final Host to;
    private final Throwable cause;
    private final int channelId;

    public MessageFailedEvent(BabelMessage msg, Host to, Throwable cause, int channelId) {
        super(EventType.MESSAGE_FAILED);
        this.msg = msg;
        this.to = to;
        this.cause = cause;
        this.channelId = channelId;
    }

    public BabelMessage getMsg() {
        return msg;
    }

    public Host getTo() {
        return to;
    }

    public Throwable getCause() {
        return cause;
    }

    public int getChannelId() {
        return channelId;
    }
}
