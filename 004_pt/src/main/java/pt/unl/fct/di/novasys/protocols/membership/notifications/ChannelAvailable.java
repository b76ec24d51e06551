package pt.unl.fct.di.novasys.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Tells the protocols on the same node which channel the membership opened, so they can share it.
 */
public class ChannelAvailable extends ProtoNotification {

    public static final short NOTIFICATION_ID = 102;

    private final int channelId;

    public ChannelAvailable(int channelId) {
        super(NOTIFICATION_ID);
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        return "ChannelAvailable{" +
                "channelId=" + channelId +
                '}';
    }
}
