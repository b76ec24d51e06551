// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

import pt.unl.fct.di.novasys.network.data.Host;

public class MessageInEvent extends InternalEvent {

    private final BabelMessage msg;
    private final Host from;
    private final int channelId;

    public MessageInEvent(BabelMessage msg, Host from, int channelId) {
        super(EventType.MESSAGE_IN);
        this.msg = msg;
        this.from = from;
        this.channelId = channelId;
    }

    public BabelMessage getMsg() {
        return msg;
    }

    public Host getFrom() {
        return from;
    }

    public int getChannelId() {
        return channelId;
    }
}
