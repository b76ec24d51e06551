/*
 * Notification raised with the host and topic of a neighbor that went down, plus a crashed flag
 * given at construction.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class GroupNeighborDown extends ProtoNotification {

    /**
     * Subscribers tell this apart from GroupNeighborUp, id 201, by this id.
     */
    public static final short NOTIFICATION_ID = 202;

    private final Host host;
    private final String topic;
    /**
     * Set once in the constructor and shown by toString.
     */
    private final boolean crashed;

    public GroupNeighborDown(Host host, String topic, boolean crashed) {
        super(NOTIFICATION_ID);
        this.host = host;
        this.topic = topic;
        this.crashed = crashed;
    }

    public Host getHost() {
        return host;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return "GroupNeighborDown{host=" + host + ", topic=" + topic + ", crashed=" + crashed + "}";
    }
}
