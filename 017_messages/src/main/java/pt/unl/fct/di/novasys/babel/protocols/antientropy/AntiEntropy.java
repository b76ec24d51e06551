/*
 * Keeps two insertion-ordered maps keyed by message id, recent and deliveryTimes, which
 * uponIdentifiableMessage fills and uponAntiEntropyTimer prunes from the front before sending the
 * whole key set to one random entry of neighbors. uponDeliveredSummary compares a received set
 * against recent and sends one request per absent message to broadcastProtocol. When the protocol
 * owns its TCP channel, a neighbour waits in pending until OutConnectionUp moves it to neighbors,
 * and dropped or failed connections to wanted hosts are reopened. With a shared channel,
 * NeighborUp adds hosts to neighbors directly. No summary is sent until a channel id is known.
 */
package pt.unl.fct.di.novasys.babel.protocols.antientropy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.antientropy.messages.DeliveredSummaryMessage;
import pt.unl.fct.di.novasys.babel.protocols.antientropy.timers.AntiEntropyTimer;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.messages.IdentifiableProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.IdentifiableMessageNotification;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.MissingIdentifiableMessageNotification;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Repairs broadcasts a node missed. It remembers the messages delivered recently (from
 * IdentifiableMessageNotification) and periodically sends their ids to a random neighbour. A node
 * receiving such a summary asks its broadcast protocol (MissingIdentifiableMessageNotification) to
 * resend every remembered message the summary lacks.
 * It uses its own channel when AntiEntropy.Channel.Address and .Port are set (or a host is given),
 * otherwise the first channel another protocol shares.
 */
public class AntiEntropy extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(AntiEntropy.class);

    public static final short PROTOCOL_ID = 1610;
    public static final String PROTOCOL_NAME = "AntiEntropy";

    public static final String PAR_CHANNEL_ADDRESS = "AntiEntropy.Channel.Address";
    public static final String PAR_CHANNEL_PORT = "AntiEntropy.Channel.Port";
    public static final String PAR_PERIOD = "AntiEntropy.Period";
    public static final String PAR_BROADCAST_PROTOCOL = "AntiEntropy.BroadcastProtocol";
    public static final String PAR_MESSAGE_TTL = "AntiEntropy.MessageTTL";

    private final long period;
    private final short broadcastProtocol;
    private final long messageTTL;

    /**
     * -1 means no channel yet; uponChannelAvailable and the timer both test for it.
     */
    private int channelId;
    /**
     * Port put on every neighbour address, taken from the owned channel's settings or from the
     * shared channel's listen data.
     */
    private int networkPort;
    private Host myself;
    private boolean managingChannel;

    /**
     * Hosts with an open outgoing connection (or, on a shared channel, every announced neighbour);
     * only these receive summaries.
     */
    private final Set<Host> neighbors;
    /**
     * Hosts whose connection was requested but is not up yet; on the owned channel, hosts move
     * between this set and neighbors.
     */
    private final Set<Host> pending;
    /** Recently delivered messages by id, in delivery order, with their delivery time. */
    private final Map<UUID, IdentifiableProtoMessage> recent;
    /**
     * Same keys and insertion order as recent, since both are put together; the pruning loop
     * relies on this order being delivery order.
     */
    private final Map<UUID, Long> deliveryTimes;

    private final Random random;

    public AntiEntropy(Properties properties, Host myself) throws HandlerRegistrationException, IOException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.myself = myself;
        // Unset properties fall back to 10000, 1600 and 300000; a non-numeric value throws
        // NumberFormatException out of the constructor.
        this.period = Long.parseLong(properties.getProperty(PAR_PERIOD, "10000"));
        this.broadcastProtocol = Short.parseShort(properties.getProperty(PAR_BROADCAST_PROTOCOL, "1600"));
        this.messageTTL = Long.parseLong(properties.getProperty(PAR_MESSAGE_TTL, "300000"));
        this.neighbors = new HashSet<>();
        this.pending = new HashSet<>();
        this.recent = new LinkedHashMap<>();
        this.deliveryTimes = new LinkedHashMap<>();
        this.random = new Random();
        this.channelId = -1;

        String address = null;
        String port = null;
        // Both keys are needed; with only one, the given host is used instead, and with neither
        // and no host, the channel is shared.
        if (properties.containsKey(PAR_CHANNEL_ADDRESS) && properties.containsKey(PAR_CHANNEL_PORT)) {
            address = properties.getProperty(PAR_CHANNEL_ADDRESS);
            port = properties.getProperty(PAR_CHANNEL_PORT);
            networkPort = Integer.parseInt(port);
            // A host passed in keeps its value even when the channel binds to the address and port
            // from the properties.
            if (myself == null) this.myself = new Host(InetAddress.getByName(address), networkPort);
        } else if (myself != null) {
            address = myself.getAddress().getHostAddress();
            networkPort = myself.getPort();
            port = networkPort + "";
        }

        if (address != null) {
            managingChannel = true;
            Properties channelProps = new Properties();
            channelProps.setProperty("address", address);
            channelProps.setProperty("port", port);
            // The TCP channel reads its bind address and port from these two keys.
            channelId = createChannel("TCPChannel", channelProps);
            setDefaultChannel(channelId);

            registerChannelEventHandler(channelId, OutConnectionDown.EVENT_ID, this::uponOutConnectionDown);
            registerChannelEventHandler(channelId, OutConnectionFailed.EVENT_ID, this::uponOutConnectionFailed);
            registerChannelEventHandler(channelId, OutConnectionUp.EVENT_ID, this::uponOutConnectionUp);
            // Must come after channelId is set, because the serializer and handler are registered
            // on that channel.
            registerMessages();
        } else {
            managingChannel = false;
            // Wait for another protocol to share its channel (ChannelAvailableNotification)
            subscribeNotification((short) 1, this::uponChannelAvailable);
        }

        // Subscribed in both modes, so neighbours are tracked even before a shared channel
        // arrives.
        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);
        subscribeNotification((short) 502, this::uponIdentifiableMessage);
        registerTimerHandler(AntiEntropyTimer.TIMER_ID, this::uponAntiEntropyTimer);
    }

    @Override
    public void init(Properties props) {
        // The first summary goes out only after one full period, and then once per period.
        setupPeriodicTimer(new AntiEntropyTimer(), period, period);
    }

    private void registerMessages() throws HandlerRegistrationException {
        registerMessageSerializer(channelId, DeliveredSummaryMessage.MSG_CODE, DeliveredSummaryMessage.serializer);
        registerMessageHandler(channelId, DeliveredSummaryMessage.MSG_CODE, this::uponDeliveredSummary);
    }

    /* --------------------------------- Notifications --------------------------------------- */

    private void uponChannelAvailable(ChannelAvailableNotification n, short sourceProto) {
        // Only the first shared channel is adopted.
        if (channelId != -1)
            return;
        logger.debug("A channel became available from protocol {}", n.getProtoSourceName());
        // The node's identity and port become those of the sharing protocol's channel, so
        // neighbour hosts are built with its port.
        myself = n.getChannelListenData();
        networkPort = myself.getPort();
        channelId = n.getChannelID();
        registerSharedChannel(channelId);
        try {
            registerMessages();
        } catch (HandlerRegistrationException e) {
            e.printStackTrace();
            // A failed registration ends the process, since the protocol could neither send nor
            // receive summaries.
            System.exit(-1);
        }
        // Later channel announcements are no longer delivered; the guard above also drops any that
        // were already queued.
        unsubscribeNotification((short) 1);
    }

    private void uponNeighborUp(NeighborUp up, short sourceProto) {
        // Peers are assumed to listen on the same port as this node.
        Host h = new Host(up.getPeer().getAddress(), networkPort);
        // Example: NeighborUp for a peer with port 13000 puts it in pending and opens a
        // connection, and OutConnectionUp later moves it to neighbors. On a shared channel it is
        // usable at once.
        if (managingChannel) {
            // pending.add returns false for a repeated NeighborUp, so no second connection is
            // opened.
            if (!neighbors.contains(h) && pending.add(h))
                openConnection(h);
        } else {
            neighbors.add(h);
        }
    }

    private void uponNeighborDown(NeighborDown down, short sourceProto) {
        Host h = new Host(down.getPeer().getAddress(), networkPort);
        // The non-short-circuit | runs both removals, so the host leaves both sets even when the
        // first removal succeeds.
        boolean known = neighbors.remove(h) | pending.remove(h);
        if (managingChannel && known)
            closeConnection(h);
    }

    private void uponIdentifiableMessage(IdentifiableMessageNotification n, short sourceProto) {
        IdentifiableProtoMessage m = n.getMessage();
        // A second delivery of the same id keeps the first time, so the TTL counts from the first
        // delivery.
        if (!recent.containsKey(m.getMID())) {
            recent.put(m.getMID(), m);
            deliveryTimes.put(m.getMID(), System.currentTimeMillis());
        }
    }

    /* --------------------------------- Timer and messages --------------------------------------- */

    private void uponAntiEntropyTimer(AntiEntropyTimer t, long timerId) {
        // Messages older than the TTL are forgotten, oldest first.
        long limit = System.currentTimeMillis() - messageTTL;
        // Example: TTL 300000 at time 1000000 gives a limit of 700000; an entry at 650000 is
        // dropped, and the loop stops at one at 720000.
        Iterator<Map.Entry<UUID, Long>> it = deliveryTimes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            if (e.getValue() >= limit)
                break;
            // Removed from both maps so they keep the same keys.
            recent.remove(e.getKey());
            it.remove();
        }

        // Expiry above still runs without a channel or neighbours; only sending is skipped.
        if (channelId == -1 || neighbors.isEmpty())
            return;
        // Copied to a list so a uniform random index can pick one neighbour per firing.
        List<Host> candidates = new ArrayList<>(neighbors);
        Host peer = candidates.get(random.nextInt(candidates.size()));
        // The summary gets its own copy of the keys, so later changes to recent do not alter a
        // message still queued.
        sendMessage(new DeliveredSummaryMessage(new HashSet<>(recent.keySet())), peer);
        logger.debug("Sent summary of {} messages to {}", recent.size(), peer);
    }

    private void uponDeliveredSummary(DeliveredSummaryMessage m, Host from, short sourceProto, int channelId) {
        // Only messages still in recent can be offered; a message that expired here is not resent
        // even if the sender lacks it.
        int missing = 0;
        for (IdentifiableProtoMessage msg : recent.values()) {
            if (!m.contains(msg.getMID())) {
                // One request per absent message, naming the summary's sender as the destination.
                sendRequest(new MissingIdentifiableMessageNotification(msg, from), broadcastProtocol);
                missing++;
            }
        }
        if (missing > 0)
            logger.debug("{} lacks {} messages, asked protocol {} to resend them", from, missing, broadcastProtocol);
    }

    /* --------------------------------- TCPChannel Events ---------------------------- */

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        // Only hosts still wanted are retried: a host in neighbors drops back to pending, and one
        // already pending stays there. A host removed by NeighborDown is in neither set and is
        // left alone. Each loss is retried at once.
        if (neighbors.remove(h) || pending.contains(h)) {
            pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        // Handled like a dropped connection: a wanted host is put back in pending and a new
        // connection is opened.
        if (neighbors.remove(h) || pending.contains(h)) {
            pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        // A connection no longer wanted, for example after a NeighborDown during connecting, is
        // closed instead of kept.
        if (pending.remove(h))
            neighbors.add(h);
        else if (!neighbors.contains(h))
            closeConnection(h);
    }
}
