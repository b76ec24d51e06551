package pt.unl.fct.di.novasys.babel.protocols.general.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Announces a channel that its creator is willing to share: other protocols call
 * registerSharedChannel with the channel ID and learn the address the channel listens on.
 */
public class ChannelAvailableNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 1;

    private final short protoSource;
    private final String protoSourceName;
    private final int channelID;
    private final Host channelListenData;

    public ChannelAvailableNotification(short protoSource, String protoSourceName, int channelID, Host channelListenData) {
        super(NOTIFICATION_ID);
        this.protoSource = protoSource;
        this.protoSourceName = protoSourceName;
        this.channelID = channelID;
        this.channelListenData = channelListenData;
    }

    public String getProtoSourceName() {
        return protoSourceName;
    }

    public int getChannelID() {
        return channelID;
    }

    public Host getChannelListenData() {
        return channelListenData;
    }

    @Override
    public String toString() {
        return "ChannelAvailableNotification{proto=" + protoSourceName + "(" + protoSource + "), channel="
                + channelID + ", listen=" + channelListenData + "}";
    }
}
