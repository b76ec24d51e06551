/*
 * Spreads metadata updates by gossip over a dedicated TCP channel, and carries anti-entropy
 * exchanges between the local storage protocol and neighbouring nodes. Peer-sampling notifications
 * decide which hosts to connect to. Channel events move each host from pending to connected, or
 * back to pending for another attempt. Requests from the storage protocol become messages that are
 * either forwarded to up to fanout random neighbours or sent to the one host remembered for a
 * message ID. Incoming messages are filtered by ID through receivedTimestamps and raised as
 * notifications. A periodic timer asks the storage protocol for its anti-entropy state, and the
 * reply is gossiped on.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.partial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.metadata.partial.messages.AntiEntropyMetadataMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.partial.messages.DivergentUIToMergeMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.partial.messages.MetadataMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.partial.messages.MetadataRootMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.partial.messages.MissingIUMetadataMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.partial.messages.NewIUMetadataMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.partial.timers.AntiEntropyMetadataTimer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.NimbusMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.AntiEntropyMetadataNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.DivergentUINotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.IUMetadataNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.MetadataRootNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.MissingUINotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.replies.AntiEntropyMetadataReply;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.AntiEntropyMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.CollectionMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.DivergentUIRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.KeySpaceMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.MetadataRootRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.MissingIUMetadataRequest;

public class PartialMetadataGossip extends NimbusMetadata {

    private static final Logger logger = LogManager.getLogger(PartialMetadataGossip.class);

    public static final String PROTOCOL_NAME = "PartialMetadataGossip";

    /**
     * Number of neighbours chosen at random for each forward and for each anti-entropy round.
     */
    private final int fanout;
    /**
     * Milliseconds a message ID is kept for duplicate detection; it is read from the
     * deliveredTimeout property and is enforced only when cleanUp runs.
     */
    private final long removeTimeWindow;
    private final int antiEntropyTimer;
    /**
     * Messages whose hop count is above this are dropped without delivery or forwarding.
     */
    private int maxHops;
    /**
     * Serves as the channel's listen port and as the port of every neighbour Host built from a
     * peer address, so all nodes must use the same port.
     */
    private final int networkPort;

    private int channelId;

    //My own address/port
    private final Peer myself;

    private short storageProtocolID;

    //Peers I am trying to connect to
    private Set<Host> pending;
    //Peers I am connected to
    private Set<Host> connectedNeighbors;
    //Messages I received, ordered by the insertion date of the message (older first)
    private Queue<UUID> receivedInOrder;
    //Associates a message UUID with the time at which it was received
    private Map<UUID, Long> receivedTimestamps;

    /**
     * Maps the ID of a message that expects an answer to the host that sent it. A later storage
     * request carrying that ID consumes the entry and sends the answer there.
     */
    private Map<UUID, Host> pendingMessages;

    /**
     * Seeded with the start time; it is used only to pick random gossip targets.
     */
    private final Random r;

    public PartialMetadataGossip(Properties properties, Peer myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME);
        this.myself = myself;

        pending = new HashSet<>();

        connectedNeighbors = new HashSet<>();
        receivedInOrder = new LinkedList<>();

        receivedTimestamps = new HashMap<>();
        pendingMessages = new HashMap<>();

        maxHops = Integer.parseInt(properties.getProperty("NimbusMetadata.maxHops", "5"));
        fanout = Integer.parseInt(properties.getProperty("NimbusMetadata.fanout", "4"));
        antiEntropyTimer = Integer.parseInt(properties.getProperty("NimbusMetadata.antiEntropyTimer", "10000"));
        removeTimeWindow = Long.parseLong(properties.getProperty("NimbusMetadata.deliveredTimeout", "600000"));

        storageProtocolID = Short.parseShort(properties.getProperty("NimbusMetadata.storageProtocolID",
                NimbusConstants.NIMBUS_PROTO_ID.toString()));
        // Two instances created in the same millisecond get the same seed and pick targets in the
        // same order.
        r = new Random(System.currentTimeMillis());

        // When no channel address is configured, the peer's own address is used.
        String address = properties.getProperty("NimbusMetadata.channel.address");
        if (address == null) {
            address = myself.getAddress().getHostAddress();
        }
        // No default here. A missing port gives Integer.parseInt a null and the constructor
        // throws.
        String port = properties.getProperty("NimbusMetadata.channel.port");
        this.networkPort = Integer.parseInt(port);
        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port);

        // Every serializer and handler below is registered on this channel, so each message ID has
        // both a codec and a handler.
        channelId = createChannel("TCPChannel", channelProps);

        // Metadata serializers
        registerMessageSerializer(channelId, (short) 6312, NewIUMetadataMessage.serializer);
        registerMessageSerializer(channelId, (short) 6311, AntiEntropyMetadataMessage.serializer);
        registerMessageSerializer(channelId, (short) 6318, MissingIUMetadataMessage.serializer);
        registerMessageSerializer(channelId, (short) 6316, MetadataRootMessage.serializer);
        registerMessageSerializer(channelId, (short) 6313, DivergentUIToMergeMessage.serializer);

        // Metadata Handlers
        registerMessageHandler(channelId, (short) 6312, (msg, sender, protoID, cID) -> uponIUMetadataMessage((NewIUMetadataMessage) msg, sender, protoID, cID));
        registerMessageHandler(channelId, (short) 6311, (msg, sender, protoID, cID) -> uponAntiEntropyMetadataMessage((AntiEntropyMetadataMessage) msg, sender, protoID, cID));
        registerMessageHandler(channelId, (short) 6318, (msg, sender, protoID, cID) -> uponMissingIUMetadataMessage((MissingIUMetadataMessage) msg, sender, protoID, cID));
        registerMessageHandler(channelId, (short) 6316, (msg, sender, protoID, cID) -> uponMetadataRootMessage((MetadataRootMessage) msg, sender, protoID, cID));
        registerMessageHandler(channelId, (short) 6313, (msg, sender, protoID, cID) -> uponDivergentUIMessage((DivergentUIToMergeMessage) msg, sender, protoID, cID));

        //Requests
        registerRequestHandler((short) 632, (request, protoID) -> uponKeySpaceMetadataRequest((KeySpaceMetadataRequest) request, protoID));
        registerRequestHandler((short) 631, (request, protoID) -> uponCollectionMetadataRequest((CollectionMetadataRequest) request, protoID));
        registerRequestHandler((short) 634, (request, protoID) -> uponMissingIUMetadataRequest((MissingIUMetadataRequest) request, protoID));
        registerRequestHandler((short) 638, (request, protoID) -> uponMetadataRootRequest((MetadataRootRequest) request, protoID));
        registerRequestHandler((short) 639, (request, protoID) -> uponDivergentUIRequest((DivergentUIRequest) request, protoID));

        // Reply for the sendRequest made in uponAntiEntropyTimer
        registerReplyHandler((short) 630, (reply, protoID) -> uponAntiEntropyMetadataReply((AntiEntropyMetadataReply) reply, protoID));

        //Notifications from peer sampling protocol
        subscribeNotification((short) 401, (up, protoID) -> uponNeighborUp((NeighborUp) up, protoID));
        subscribeNotification((short) 402, (down, protoID) -> uponNeighborDown((NeighborDown) down, protoID));

        //Register timers
        registerTimerHandler((short) 630, (timer, timerID) -> uponAntiEntropyTimer((AntiEntropyMetadataTimer) timer, timerID));

        registerChannelEventHandler(channelId, (short) 3, (event, cID) -> uponOutConnectionDown((OutConnectionDown) event, cID));
        registerChannelEventHandler(channelId, (short) 4, (event, cID) -> uponOutConnectionFailed((OutConnectionFailed<?>) event, cID));
        registerChannelEventHandler(channelId, (short) 5, (event, cID) -> uponOutConnectionUp((OutConnectionUp) event, cID));
        registerChannelEventHandler(channelId, (short) 2, (event, cID) -> uponInConnectionUp((InConnectionUp) event, cID));
        registerChannelEventHandler(channelId, (short) 1, (event, cID) -> uponInConnectionDown((InConnectionDown) event, cID));
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // The first anti-entropy round fires one full interval after init and repeats at that
        // interval: 10000 ms by default.
        setupPeriodicTimer(new AntiEntropyMetadataTimer(), antiEntropyTimer, antiEntropyTimer);
    }


    /**
     * Delivering before propagating records the new ID in receivedTimestamps. Copies that
     * neighbours relay back are then not delivered a second time. No notification is raised
     * because the sender is myself.
     */
    void uponKeySpaceMetadataRequest(KeySpaceMetadataRequest request, short protoID) {
        NewIUMetadataMessage msg = new NewIUMetadataMessage(request.getMetadata(), myself);
        deliverMessage(msg);
        propagateMessage(msg);
    }

    /**
     * Follows the same steps as key-space metadata: local record first, then forward to up to
     * fanout neighbours.
     */
    void uponCollectionMetadataRequest(CollectionMetadataRequest request, short protoID) {
        NewIUMetadataMessage msg = new NewIUMetadataMessage(request.getMetadata(), myself);
        deliverMessage(msg);
        propagateMessage(msg);
    }

    /**
     * Sends the answer to the host that sent the message whose ID the request carries.
     */
    void uponMissingIUMetadataRequest(MissingIUMetadataRequest request, short protoID) {
        MissingIUMetadataMessage msg = new MissingIUMetadataMessage(request.getRootHash(), request.getInformationUnits(), myself);
        // Removing the entry means each ID is answered at most once. A second request with the
        // same ID finds null and sends nothing.
        Host destination = pendingMessages.remove(request.getMID());
        logger.debug("MissingIUMetadataRequest {} {} {}", destination, request.getInformationUnits(), connectedNeighbors);
        if (destination == null) {
            return;
        }
        logger.debug("Sending MissingIUMetadataRequest {} {} {}", destination, request.getInformationUnits(), connectedNeighbors);
        sendMessage(msg, destination);
    }

    /**
     * Sends the local root to the host recorded for the request's message ID.
     */
    void uponMetadataRootRequest(MetadataRootRequest request, short protoID) {
        MetadataRootMessage msg = new MetadataRootMessage(request.getRoot(), myself);
        // The entry is removed as it is read, so a repeated request for this ID is ignored.
        Host destination = pendingMessages.remove(request.getMID());
        logger.debug("MetadataRootRequest {} {} {}", destination, request.getRoot(), connectedNeighbors);
        if (destination == null) {
            return;
        }
        logger.debug("Sending MetadataRootRequest {} {} {}", destination, request.getRoot(), connectedNeighbors);
        sendMessage(msg, destination);
    }

    /**
     * Sends the divergent units to the host recorded under the request's message ID. The entry is
     * consumed here just as in the other reply paths.
     */
    void uponDivergentUIRequest(DivergentUIRequest request, short protoID) {
        DivergentUIToMergeMessage msg = new DivergentUIToMergeMessage(request.getDivergentUIs(), myself);
        Host destination = pendingMessages.remove(request.getMID());
        logger.debug("DivergentUIRequest {} {}", destination, request.getDivergentUIs(), connectedNeighbors);
        if (destination == null) {
            return;
        }
        logger.debug("Sending DivergentUIRequest {} {}", destination, request.getDivergentUIs(), connectedNeighbors);
        sendMessage(msg, destination);
    }

    /**
     * Receives the storage protocol's answer to the timer request. It picks targets at random
     * without replacement and, unlike propagateMessage, excludes no host and does not call
     * cleanUp.
     */
    private void uponAntiEntropyMetadataReply(AntiEntropyMetadataReply reply, short protoID) {
        AntiEntropyMetadataMessage msg = new AntiEntropyMetadataMessage(reply.getRoot(), reply.getInformationUnits(),
                myself);
        ArrayList<Host> validTargets = new ArrayList<>(connectedNeighbors);
        int toSend = fanout;
        // With 2 connected neighbours and fanout 4, both get the message and the loop stops when
        // the list is empty.
        while (validTargets.size() > 0 && toSend > 0) {
            sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
            toSend--;
        }
    }

    /**
     * A point-to-point message. It is delivered once per ID and never forwarded.
     */
    private void uponMissingIUMetadataMessage(MissingIUMetadataMessage msg, Host sender, short protoID, int cID) {
        logger.debug("MissingIUMetadataMessage {} {}", msg, sender);
        if (!receivedTimestamps.containsKey(msg.getMID())) {
            deliverMessage(msg);
        }
    }

    /**
     * A point-to-point message that is delivered at most once and not forwarded.
     */
    private void uponMetadataRootMessage(MetadataRootMessage msg, Host sender, short protoID, int cID) {
        logger.debug("MetadataRootMessage {} {}", msg, sender);
        if (!receivedTimestamps.containsKey(msg.getMID())) {
            deliverMessage(msg);
        }
    }

    /**
     * Delivered once per ID and not forwarded. Delivery records no sender for this type, so no
     * answer can be routed back.
     */
    private void uponDivergentUIMessage(DivergentUIToMergeMessage msg, Host sender, short protoID, int cID) {
        logger.debug("DivergentUIToMergeMessage {} {}", msg, sender);
        if (!receivedTimestamps.containsKey(msg.getMID())) {
            deliverMessage(msg);
        }
    }

    /**
     * Only the hop limit stops forwarding here. A copy with a known ID is not delivered again, but
     * it is still forwarded while under the limit.
     */
    private void uponAntiEntropyMetadataMessage(AntiEntropyMetadataMessage msg, Host sender, short protoID, int cID) {
        // With maxHops 5, a copy arriving with hop count 5 is still handled and forwarded as 6. A
        // copy arriving as 6 is dropped.
        if (msg.getHopCount() > maxHops) {
            return;
        }
        if (!receivedTimestamps.containsKey(msg.getMID())) {
            deliverMessage(msg);
        }
        msg.incrementHopCount();
        // Excludes both the host it came from and the original sender from the next round of
        // targets.
        propagateMessage(msg, sender, msg.getSender());
    }

    /**
     * Handles gossiped metadata updates with the same hop-limit and forwarding rules as
     * anti-entropy messages.
     */
    private void uponIUMetadataMessage(NewIUMetadataMessage msg, Host sender, short protoID, int cID) {
        if (msg.getHopCount() > maxHops) {
            return;
        }
        if (!receivedTimestamps.containsKey(msg.getMID())) {
            deliverMessage(msg);
        }
        msg.incrementHopCount();
        propagateMessage(msg, sender, msg.getSender());
    }

    private void uponNeighborUp(NeighborUp up, short protoID) {

        // The peer-sampling address is paired with this node's channel port, not with a port taken
        // from the peer.
        Host h = new Host(up.getPeer().getAddress(), networkPort);
        logger.info("Got neighbor: " + h.toString());
        if (!connectedNeighbors.contains(h)) {
            // pending.add returning false means a connection attempt is already under way, so only
            // one is opened per host.
            if (pending.add(h)) {

                openConnection(h);
            }
        }

    }

    /**
     * Forgets the host in whichever set holds it and closes the connection. A host in neither set
     * is ignored.
     */
    private void uponNeighborDown(NeighborDown down, short protoID) {
        Host h = new Host(down.getPeer().getAddress(), networkPort);
        logger.info("Neighbor down: {}", h.toString());
        if (connectedNeighbors.remove(h)) {
            closeConnection(h);
        } else if (pending.remove(h)) {
            closeConnection(h);
        }
    }

    /**
     * Only asks storage for its current state. Sending happens later, when the matching reply
     * reaches uponAntiEntropyMetadataReply.
     */
    private void uponAntiEntropyTimer(AntiEntropyMetadataTimer timer, long timerID) {
        AntiEntropyMetadataRequest request = new AntiEntropyMetadataRequest();
        sendRequest(request, storageProtocolID);
    }

    /**
     * A lost outgoing connection to a tracked host removes it from both sets. No reconnection is
     * attempted, so it returns only through a new NeighborUp.
     */
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.remove(h);
            closeConnection(h);
        }
    }

    /**
     * A failed attempt for a tracked host puts it back into pending and retries at once. This
     * repeats until a NeighborDown removes it from both sets.
     */
    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        if (connectedNeighbors.contains(h) || pending.contains(h)) {
            connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    /**
     * Only hosts still pending are promoted. A connection that completes after NeighborDown
     * removed the host is not added.
     */
    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        if (!connectedNeighbors.contains(h)) {
            if (pending.remove(h)) {
                connectedNeighbors.add(h);
            }
        }
    }

    /**
     * Incoming connections are only logged and do not change neighbour state. Gossip targets come
     * only from outgoing connections.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    /**
     * Only logged, because incoming connections are never tracked.
     */
    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    /**
     * Chooses up to fanout distinct random neighbours, leaving out the given hosts. For example,
     * with 6 connected neighbours, one excluded and fanout 4, four of the remaining five are
     * picked.
     */
    private void propagateMessage(ProtoMessage msg, Host... targetsToRemove) {
        int toSend = fanout;
        ArrayList<Host> validTargets = new ArrayList<>(connectedNeighbors);
        for (Host peer : targetsToRemove) {
            validTargets.remove(peer);
        }
        while (validTargets.size() > 0 && toSend > 0) {
            //Choose target randomly from valid targets
            sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
            toSend--;
        }
        // Expired IDs are evicted only after a propagation, so with no gossip traffic the dedup
        // maps keep growing.
        cleanUp();

    }

    /**
     * Records the ID in both dedup structures even for a node's own messages. Those then stop here
     * and raise no notification.
     */
    private void deliverMessage(MetadataMessage msg) {
        receivedInOrder.add(msg.getMID());
        receivedTimestamps.put(msg.getMID(), System.currentTimeMillis());
        if (myself.equals(msg.getSender())) {
            return;
        }
        ProtoNotification notification = null;
        // The sender's address is combined with the local port to form the reply destination
        // stored in pendingMessages.
        Host senderHost = new Host(msg.getSender().getAddress(), networkPort);
        if (msg instanceof NewIUMetadataMessage iuMSG) {
            notification = new IUMetadataNotification(iuMSG.getMetadata(), iuMSG.isKeySpace());
        }
        if (msg instanceof AntiEntropyMetadataMessage aeMsg) {
            // Stores who to answer, so that the storage protocol's later request carrying this ID
            // is routed to that sender.
            pendingMessages.put(aeMsg.getMID(), senderHost);
            notification = new AntiEntropyMetadataNotification(aeMsg.getRoot(), aeMsg.getInformationUnits(),
                    aeMsg.getMID());
        }
        if (msg instanceof MetadataRootMessage rMsg) {
            pendingMessages.put(rMsg.getMID(), senderHost);
            notification = new MetadataRootNotification(rMsg.getRoot(), rMsg.getMID());
        }
        if (msg instanceof MissingIUMetadataMessage mIUMsg) {
            pendingMessages.put(mIUMsg.getMID(), senderHost);
            notification = new MissingUINotification(mIUMsg.getRootHash(), mIUMsg.getMissingIUs(), mIUMsg.getMID());
        }
        if (msg instanceof DivergentUIToMergeMessage dUIMsg) {
            notification = new DivergentUINotification(dUIMsg.getDivergentUIs());
        }
        // At most one branch matches, because each message is of only one of these types.
        triggerNotification(notification);
    }

    /**
     * Evicts IDs from the head of the insertion queue until the oldest one is still within the
     * window. For example, with a window of 600000 ms, an ID recorded at 1000000 is removed once
     * now passes 1600000.
     */
    private void cleanUp() {
        long now = System.currentTimeMillis();
        // Stopping at the first unexpired entry is correct only because the queue is ordered by
        // receive time.
        while (!receivedInOrder.isEmpty() && receivedTimestamps.get(receivedInOrder.peek()) + removeTimeWindow < now)
            receivedTimestamps.remove(receivedInOrder.remove());

    }

}
