/*
 * Gossips metadata between nodes over a dedicated TCP channel, sending each update to at most
 * fanout randomly chosen connected neighbors and forwarding received updates until their hop count
 * passes maxHops. Message ids are remembered for a time window so a node notifies upper layers
 * once per id, while repeats are still forwarded. A periodic timer asks the storage protocol for a
 * checksum, and its reply is gossiped as a CHECKSUM message; repair messages go straight to one
 * peer and are never forwarded. Membership notifications open connections, which wait in pending
 * until the outgoing connection comes up and they join connectedNeighbors.
 */
package pt.unl.fct.di.novasys.nimbus.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.metadata.messages.MetadataMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.messages.RepairMetadataMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.notifications.MetadataNotification;
import pt.unl.fct.di.novasys.nimbus.metadata.replies.ChecksumMetadataReply;
import pt.unl.fct.di.novasys.nimbus.metadata.requests.ChecksumMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.metadata.requests.MetadataRequest;
import pt.unl.fct.di.novasys.nimbus.metadata.requests.RepairMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.timers.AntiEntropyMetadataTimer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;

public class SimpleMetadataGossip extends GenericProtocol {
    private static final Logger logger = LogManager.getLogger(SimpleMetadataGossip.class);

    public final static String PROTOCOL_NAME = "SimpleMetadataGossip";
    public final static short PROTOCOL_ID = 751;

    /**
     * fanout caps how many neighbors get each message per handler call; antiEntropyTimer is the
     * checksum period in milliseconds.
     */
    private final int fanout, antiEntropyTimer;
    /**
     * Milliseconds a delivered id stays in receivedTimestamps; the default 600000 is ten minutes.
     */
    private final long removeTimeWindow;
    /**
     * Messages whose hop count exceeds this are dropped on arrival.
     */
    private int maxHops;

    /**
     * Used as the port for every neighbor, so all nodes must listen for metadata on the same port.
     */
    private final int networkPort;

    private int channelId;
    private final Peer myself;

    /**
     * Destination of the periodic ChecksumMetadataRequest.
     */
    private short storageProtocolID;

    /**
     * Hosts with an outgoing connection requested but not yet reported up.
     */
    private Set<Host> pending;
    /**
     * Hosts whose outgoing connection is up; these are the only gossip targets.
     */
    private Set<Host> connectedNeighbors;

    /**
     * FIFO of delivered ids in delivery order, paired with receivedTimestamps; cleanUp relies on
     * the queue order matching increasing timestamps.
     */
    private Queue<UUID> receivedInOrder;
    private Map<UUID, Long> receivedTimestamps;

    private final Random r;

    public SimpleMetadataGossip(Properties properties, Peer myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        this.myself = myself;

        //Sorted sets so that nodes always try to connect to the same peers
        pending = new TreeSet<>();
        connectedNeighbors = new TreeSet<>();
        receivedInOrder = new LinkedList<>();
        receivedTimestamps = new HashMap<>();

        // Missing keys fall back to the defaults, but malformed values throw NumberFormatException
        // from the constructor.
        maxHops = Integer.parseInt(properties.getProperty("Metadata.maxHops", "5"));
        fanout = Integer.parseInt(properties.getProperty("Metadata.fanout", "4"));
        antiEntropyTimer = Integer.parseInt(properties.getProperty("Metadata.antiEntropyTimer", "1000"));
        removeTimeWindow = Long.parseLong(properties.getProperty("Metadata.deliveredTimeout", "600000"));
        storageProtocolID = Short.parseShort(properties.getProperty("Metadata.storageProtocolID", NimbusConstants.NIMBUS_PROTO_ID.toString()));

        this.r = new Random(System.currentTimeMillis());

        //Get some configurations from the Properties object
        String address = properties.getProperty("Metadata.channel.address");
        if(address == null) address = myself.getAddress().getHostAddress();
        String port = properties.getProperty("Metadata.channel.port");

        // Metadata.channel.port has no default.
        this.networkPort = Integer.parseInt(port);

        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port);


        //Create a TCP channel using the channel properties we just filled
        channelId = createChannel("TCPChannel", channelProps);

        // Serializer ids must match the handler ids below and the ids used by peers.
        registerMessageSerializer(channelId, (short) 6001, MetadataMessage.serializer);
        registerMessageSerializer(channelId, (short) 6002, RepairMetadataMessage.serializer);


        /*---------------------- Register Message Handlers -------------------------- */
        registerMessageHandler(channelId, (short) 6001, (msg, sender, protoId, cID) ->
                this.uponMetadataMessage((MetadataMessage) msg, sender, protoId, cID));

        registerMessageHandler(channelId, (short) 6002, (msg, sender, protoId, cID) ->
                this.uponRepairMetadataMessage((RepairMetadataMessage) msg, sender, protoId, cID));

        /*---------------------- Register Request Handlers -------------------------- */
        registerRequestHandler((short) 551, (request, protoId) ->
                this.uponMetadataRequest((MetadataRequest) request, protoId));

        registerRequestHandler((short) 552, (request, protoId) ->
                this.uponRepairMetadataRequest((RepairMetadataRequest) request, protoId));

        /*---------------------- Register Reply Handlers -------------------------- */
        registerReplyHandler((short) 650, (reply, protoId) ->
                this.uponChecksumMetadataReply((ChecksumMetadataReply) reply, protoId));

        /*---------------------- Subscribe Notification Handlers -------------------------- */
        subscribeNotification((short) 401, (notification, protoId) ->
                this.uponNeighborUp((NeighborUp) notification, protoId));

        subscribeNotification((short) 402, (notification, protoId) ->
                this.uponNeighborDown((NeighborDown) notification, protoId));

        /*---------------------- Register Timer Handlers ----------------------------*/
        registerTimerHandler((short) 401, (timer, timerId) ->
                this.uponAntiEntropyTimer((AntiEntropyMetadataTimer) timer, timerId));

        /*---------------------- Register Channel Event ----------------------------*/
        registerChannelEventHandler(channelId, (short) 3, (event, chId) ->
                this.uponOutConnectionDown((OutConnectionDown) event, chId));

        registerChannelEventHandler(channelId, (short) 4, (event, chId) ->
                this.uponOutConnectionFailed((OutConnectionFailed<ProtoMessage>) event, chId));

        registerChannelEventHandler(channelId, (short) 5, (event, chId) ->
                this.uponOutConnectionUp((OutConnectionUp) event, chId));

        registerChannelEventHandler(channelId, (short) 2, (event, chId) ->
                this.uponInConnectionUp((InConnectionUp) event, chId));

        registerChannelEventHandler(channelId, (short) 1, (event, chId) ->
                this.uponInConnectionDown((InConnectionDown) event, chId));

    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // First fires after one full period, then repeats every period.
        setupPeriodicTimer(new AntiEntropyMetadataTimer(), antiEntropyTimer, antiEntropyTimer);
    }

    /*--------------------------------- Requests ---------------------------------------- */
    void uponMetadataRequest(MetadataRequest request, short protoID) {
        // Delivering locally first records the id, so when neighbors echo this message back it is
        // forwarded but not delivered again; no notification is raised here because the sender is
        // myself.
        MetadataMessage msg = new MetadataMessage(myself, MetadataTypes.FULL_STATE, request.getMetadata(), request.getId());
        deliverMessage(msg.clone(), MetadataTypes.FULL_STATE);

        // Picks targets without replacement by removing a random index from a copy: with 6
        // neighbors and fanout 4, four distinct hosts are sent to; with 2 neighbors, both are.
        ArrayList<Host> validTargets = new ArrayList<>(this.connectedNeighbors);
        int toSend = fanout;
        while (validTargets.size() > 0 && toSend > 0) {
            sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
            toSend--;
        }
        // Expired ids are pruned only when messages or requests are handled, not on a timer.
        cleanUp();
    }

    void uponRepairMetadataRequest(RepairMetadataRequest request, short protoID) {
        logger.info("RECEIVED RepairMetadataRequest: {} {}", request.getDestination().toString(),
                request.getMetadataType().toString());
        Peer destination = request.getDestination();

        RepairMetadataMessage msg = new RepairMetadataMessage(myself, request.getMetadataType(), request.getMetadata(), request.getId());
        // The message is sent right after the connection is requested, whether or not it is
        // already up; pending lets uponOutConnectionUp add the destination as a neighbor later.
        if (!this.connectedNeighbors.contains(destination)) {
            openConnection(destination);
            pending.add(destination);
        }
        sendMessage(msg, destination);
    }

    /*--------------------------------- Replies ---------------------------------------- */

    private void uponChecksumMetadataReply(ChecksumMetadataReply reply, short protoID) {
        // Encodes the hash as 4 big-endian bytes, ByteBuffer's default order; for example, hash 1
        // becomes {0,0,0,1}.
        byte[] bytes = ByteBuffer.allocate(4).putInt(reply.getHash()).array();

        // Not passed through deliverMessage, so its id is not recorded locally and the checksum is
        // not delivered at the originating node.
        MetadataMessage msg = new MetadataMessage(myself, MetadataTypes.CHECKSUM, bytes, reply.getId());

        ArrayList<Host> validTargets = new ArrayList<>(this.connectedNeighbors);
        int toSend = fanout;
        while (validTargets.size() > 0 && toSend > 0) {
            sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
            toSend--;
        }
    }

    /*--------------------------------- Messages ---------------------------------------- */
    private void uponMetadataMessage(MetadataMessage msg, Host sender, short protoID, int cID) {
        // The hop check precedes deduplication, so an over-limit message is neither delivered nor
        // forwarded. Because duplicates are still forwarded below, maxHops is what bounds how far
        // a message spreads.
        if (msg.getHopCount() > maxHops) return;
        // Only ids still inside the time window are recognised; after cleanUp removes one, a late
        // copy is delivered again.
        if (!receivedTimestamps.containsKey(msg.getMID())) {
            deliverMessage(msg.clone(), msg.getMetadataType());
        }
        msg.incrementHopCount();

        ArrayList<Host> validTargets = new ArrayList<>(this.connectedNeighbors);
        // Excludes both the hop that relayed the message and its originator from the targets.
        validTargets.remove(sender);
        validTargets.remove(msg.getSender());
        int toSend = fanout;
        while (validTargets.size() > 0 && toSend > 0) {
            sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
            toSend--;
        }

        cleanUp();
    }

    private void uponRepairMetadataMessage(RepairMetadataMessage msg, Host sender, short protoID, int cID) {
        // Repair payloads are notified directly, with no deduplication and no forwarding; only
        // messages that originated here are ignored.
        if (!msg.getSender().equals(myself))
            triggerNotification(new MetadataNotification(msg.getSender(), msg.getPayload(), msg.getMetadataType()));
    }

    /*--------------------------------- Notifications ---------------------------------------- */

    //Upon receiving a notification of a new neighbour joining the network
    private void uponNeighborUp(NeighborUp up, short protoID) {
        // Combines the peer's address with this protocol's port, ignoring any port the membership
        // layer reports.
        Host h = new Host(up.getPeer().getAddress(), networkPort);
        logger.info("Got neighbor: " + h.toString());
        // pending.add returns false for a host already pending, so a repeated NeighborUp does not
        // open a second connection.
        if (!this.connectedNeighbors.contains(h) && pending.add(h))
            openConnection(h);
    }

    //Upon receiving a notification that a neighbour left the network
    private void uponNeighborDown(NeighborDown down, short protoID) {
        Host h = new Host(down.getPeer().getAddress(), networkPort);
        logger.info("Neighbor down: {}", h.toString());
        // A host is closed only if this protocol was tracking it in either set.
        if (this.connectedNeighbors.remove(h))
            closeConnection(h);
        else if (pending.remove(h))
            closeConnection(h);
    }

    /*--------------------------------- Timers ---------------------------------------- */

    private void uponAntiEntropyTimer(AntiEntropyMetadataTimer timer, long timerID) {
        // Only asks for the checksum; gossiping happens when the reply reaches
        // uponChecksumMetadataReply.
        ChecksumMetadataRequest request = new ChecksumMetadataRequest();
        sendRequest(request, storageProtocolID);
    }

    /*--------------------------------- Channel Events ---------------------------------------- */

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // The host is dropped from both sets and is not reconnected until a new NeighborUp
        // arrives.
        if (this.connectedNeighbors.contains(h) || pending.contains(h)) {
            this.connectedNeighbors.remove(h);
            pending.remove(h);
            closeConnection(h);
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        // A failed host that is still tracked is put back in pending and reconnection is attempted
        // at once, with no delay; this repeats on every failure until NeighborDown removes it.
        if (this.connectedNeighbors.contains(h) || pending.contains(h)) {
            this.connectedNeighbors.remove(h);
            pending.add(h);
            openConnection(h);
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        // Only hosts this node connected to itself become neighbors; incoming connections are just
        // logged below.
        if (!this.connectedNeighbors.contains(h) && pending.remove(h))
            this.connectedNeighbors.add(h);
    }

    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    /**
     * Records the id and its delivery time for deduplication and raises a notification unless the
     * message originated here.
     */
    private void deliverMessage(MetadataMessage msg, MetadataTypes type) {
        receivedInOrder.add(msg.getMID());
        this.receivedTimestamps.put(msg.getMID(), System.currentTimeMillis());
        if (!this.myself.equals(msg.getSender())) {
            triggerNotification(new MetadataNotification(msg.getSender(), msg.getPayload(), type));
        }
    }

    /**
     * Pops ids from the head of the queue while they are older than removeTimeWindow and stops at
     * the first fresh one, since later ids were delivered later. With the default window, an id
     * delivered at t=1000 is removed once now exceeds 601000.
     */
    private void cleanUp() {
        long now = System.currentTimeMillis();
        while (!this.receivedInOrder.isEmpty()) {
            if (this.receivedTimestamps.get(this.receivedInOrder.peek()) + removeTimeWindow < now)
                this.receivedTimestamps.remove(this.receivedInOrder.remove());
            else
                break;
        }

    }
}
