// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.internal;

import pt.unl.fct.di.novasys.channel.ChannelEvent;

public class CustomChannelEvent extends InternalEvent {

    private final ChannelEvent event;
    private final int channelId;

    public CustomChannelEvent(ChannelEvent event, int channelId) {
        super(EventType.CHANNEL_EVENT);
        this.event = event;
        this.channelId = channelId;
    }

    public ChannelEvent getEvent() {
        return event;
    }

    public int getChannelId() {
        return channelId;
    }
}
