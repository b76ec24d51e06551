/*
 * Notification raised with the host and topic of a neighbor that came up, the counterpart of
 * GroupNeighborDown.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class GroupNeighborUp extends ProtoNotification {

    /**
     * Id 201, one below GroupNeighborDown's 202; handlers are registered per id.
     */
    public static final short NOTIFICATION_ID = 201;

    private final Host host;
    private final String topic;

    public GroupNeighborUp(Host host, String topic) {
        super(NOTIFICATION_ID);
        this.host = host;
        this.topic = topic;
    }

    public Host getHost() {
        return host;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return "GroupNeighborUp{host=" + host + ", topic=" + topic + "}";
    }
}
