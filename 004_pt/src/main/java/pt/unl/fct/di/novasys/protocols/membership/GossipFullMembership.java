/*
 * Builds a full view of the system by exchanging samples of known hosts and opening an outgoing
 * connection to each one. The constructor creates the channel and registers the handlers, and init
 * announces the channel and starts the periodic sample timer. Channel events then drive the state:
 * connect puts a host in pending, OutConnectionUp moves it to membership and raises NeighborUp,
 * and OutConnectionDown or OutConnectionFailed remove it from both sets, raising NeighborDown if
 * it was a member. The contact, incoming samples and incoming connections all enter through
 * connect, which filters repeats.
 */
package pt.unl.fct.di.novasys.protocols.membership;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.protocols.membership.messages.SampleMessage;
import pt.unl.fct.di.novasys.protocols.membership.notifications.ChannelAvailable;
import pt.unl.fct.di.novasys.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.protocols.membership.timers.SampleTimer;
import pt.unl.fct.di.novasys.utils.HostSetUtils;

/**
 * Full membership by gossip. Every sample_period ms the node sends a random sample of its
 * membership, plus itself, to a random member; every host it learns of is connected to and, once
 * the connection is up, becomes a neighbor (NeighborUp). A lost or refused connection removes it
 * (NeighborDown). The channel (channel_name, default RestrictedTCPChannel) is announced with
 * ChannelAvailable so the other protocols of the node can share it.
 */
public class GossipFullMembership extends GenericProtocol {

    public static final short PROTOCOL_ID = 100;
    public static final String PROTOCOL_NAME = "GossipFullMembership";

    private static final Logger LOGGER = LogManager.getLogger(GossipFullMembership.class.getName());

    private static final String CHANNEL_NAME_PROP = "channel_name";
    private static final String CHANNEL_NAME_DEFAULT = "RestrictedTCPChannel";

    // "ip:port" of a node to join through; absent for the first node
    private static final String CONTACT_PROP = "contact";

    private static final String SAMPLE_PERIOD_PROP = "sample_period";
    private static final String SAMPLE_PERIOD_DEFAULT = "2000";

    private static final String SAMPLE_SIZE_PROP = "sample_size";
    private static final String SAMPLE_SIZE_DEFAULT = "6";

    private final Host myself;
    private final Host contact;
    /**
     * Used as both the first delay and the period of SampleTimer, in ms; default 2000.
     */
    private final int samplePeriod;
    /**
     * Size handed to getRandomSubset; myself is added to the resulting sample on top of it.
     */
    private final int sampleSize;
    private final int channelId;

    // Hosts with an established outgoing connection
    private final Set<Host> membership;
    // Hosts whose outgoing connection is being opened
    private final Set<Host> pending;

    public GossipFullMembership(Properties props, Host myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.myself = myself;
        this.membership = new HashSet<>();
        this.pending = new HashSet<>();

        this.samplePeriod = Integer.parseInt(props.getProperty(SAMPLE_PERIOD_PROP, SAMPLE_PERIOD_DEFAULT));
        this.sampleSize = Integer.parseInt(props.getProperty(SAMPLE_SIZE_PROP, SAMPLE_SIZE_DEFAULT));
        // With no contact property the node opens no connection itself and waits to be reached by
        // others.
        this.contact = props.containsKey(CONTACT_PROP) ? parseHost(props.getProperty(CONTACT_PROP)) : null;

        // The whole props object goes to createChannel, so the channel reads its settings from the
        // same Properties.
        channelId = createChannel(props.getProperty(CHANNEL_NAME_PROP, CHANNEL_NAME_DEFAULT), props);

        registerMessageSerializer(channelId, SampleMessage.MSG_ID, SampleMessage.serializer);
        registerMessageHandler(channelId, SampleMessage.MSG_ID, this::uponSample);

        registerChannelEventHandler(channelId, OutConnectionUp.EVENT_ID, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, OutConnectionDown.EVENT_ID, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, OutConnectionFailed.EVENT_ID, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, InConnectionUp.EVENT_ID, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, InConnectionDown.EVENT_ID, this::uponInConnectionDown);

        registerTimerHandler(SampleTimer.TIMER_ID, this::uponSampleTimer);
    }

    @Override
    public void init(Properties props) {
        // Announced first, before the contact connection and the timer start.
        triggerNotification(new ChannelAvailable(channelId));

        if (contact != null)
            connect(contact);

        // The first tick fires one samplePeriod after init, e.g. 2000 ms with the defaults.
        setupPeriodicTimer(new SampleTimer(), samplePeriod, samplePeriod);
    }

    private void uponSampleTimer(SampleTimer timer, long timerId) {
        // Keep trying the contact until some member is known (it may start after this node).
        if (membership.isEmpty() && contact != null) {
            // connect does nothing while the contact is still pending; a failed attempt clears
            // pending, so the next tick opens a new one.
            connect(contact);
            return;
        }

        // Only reached with a non-empty membership or no contact; a null target skips the round.
        Host target = HostSetUtils.getRandom(membership);
        if (target == null)
            return;

        // Copied into a new HashSet because myself is added next; target is passed to
        // getRandomSubset along with the set and size.
        Set<Host> sample = new HashSet<>(HostSetUtils.getRandomSubset(membership, sampleSize, target));
        sample.add(myself);
        LOGGER.debug("Sending sample {} to {}", sample, target);
        sendMessage(new SampleMessage(sample), target);
    }

    private void uponSample(SampleMessage msg, Host from, short sourceProto, int channelId) {
        LOGGER.debug("Received {} from {}", msg, from);
        // Each host goes through connect, which ignores myself, members and pending hosts, so a
        // host named both as from and in the sample opens one connection.
        connect(from);
        for (Host h : msg.getSample())
            connect(h);
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host peer = event.getNode();
        // pending is cleared first, so a later drop of this connection lets connect try the host
        // again.
        pending.remove(peer);
        // add returns false for a current member, so NeighborUp is raised once per host until it
        // goes down.
        if (membership.add(peer)) {
            LOGGER.info("Neighbor up: {}", peer);
            triggerNotification(new NeighborUp(peer));
        }
    }

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host peer = event.getNode();
        pending.remove(peer);
        // NeighborDown only for a host that was a member; a host that was only pending is just
        // cleared.
        if (membership.remove(peer)) {
            LOGGER.info("Neighbor down: {} ({})", peer, event.getCause());
            triggerNotification(new NeighborDown(peer));
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host peer = event.getNode();
        pending.remove(peer);
        // Only hosts that were in membership raise NeighborDown, so each NeighborDown follows an
        // earlier NeighborUp.
        if (membership.remove(peer))
            triggerNotification(new NeighborDown(peer));
        LOGGER.debug("Connection to {} failed: {}", peer, event.getCause());
    }

    /**
     * An incoming link alone adds no member; connecting back makes the peer one only when that
     * outgoing link comes up.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        // A node that connects to us is a member too.
        connect(event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        // Membership follows only outgoing connections, so a lost incoming one changes no state.
        LOGGER.debug("Connection from {} down", event.getNode());
    }

    private void connect(Host host) {
        // pending.add runs last, so myself and members never enter pending; false from add means
        // an attempt is already open.
        if (host.equals(myself) || membership.contains(host) || !pending.add(host))
            return;
        openConnection(host);
    }

    private static Host parseHost(String hostPort) throws IOException {
        String[] parts = hostPort.split(":");
        return new Host(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
    }
}
