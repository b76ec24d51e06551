// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

import pt.unl.fct.di.novasys.network.data.Host;

public class MessageSentEvent extends InternalEvent {

    private final BabelMessage msg;
    private final Host to;
    private final int channelId;

    public MessageSentEvent(BabelMessage msg, Host to, int channelId) {
        super(EventType.MESSAGE_SENT);
        this.msg = msg;
        this.to = to;
        this.channelId = channelId;
    }

    public BabelMessage getMsg() {
        return msg;
    }

    public Host getTo() {
        return to;
    }

    public int getChannelId() {
        return channelId;
    }
}
