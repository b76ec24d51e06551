/*
 * Spreads metadata between nodes by gossip over a dedicated TCP channel, and sends point-to-point
 * repair messages when asked. A local MetadataRequest becomes a FULL_STATE message: it is marked
 * as seen and pushed to up to fanout random connected neighbors. Each receiver notifies upper
 * layers the first time it sees a message id and forwards it onward until the hop limit. A
 * periodic timer asks the storage protocol for a checksum, and the reply is gossiped as a CHECKSUM
 * message. Gossip targets come from the connectedNeighbors and pending sets, which membership
 * notifications and channel events keep in step; init must run to start the timer.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple;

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

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.messages.MetadataMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.messages.RepairMetadataMessage;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.notifications.MetadataNotification;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.replies.ChecksumMetadataReply;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.requests.ChecksumMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.requests.MetadataRequest;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.requests.RepairMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.timers.AntiEntropyMetadataTimer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataTypes;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;

public class SimpleMetadataGossip extends NimbusMetadata {

    private static final Logger logger = LogManager.getLogger(SimpleMetadataGossip.class);

    public final static String PROTOCOL_NAME = "SimpleMetadataGossip";

    /**
     * Upper bound on how many distinct neighbors receive each gossip send.
     */
    private final int fanout;
    /**
     * How long a message id stays in the seen set; the default 600000 ms is ten minutes, after
     * which the same id would be delivered again.
     */
    private final long removeTimeWindow; //ms
    /**
     * Anti-entropy period in milliseconds, also used as the first delay.
     */
    private final int antiEntropyTimer;
    /**
     * Messages whose hop count is above this value are dropped on arrival.
     */
    private int maxHops;

    /**
     * Neighbor hosts are built from the peer's address plus this node's own channel port.
     */
    private final int networkPort;
    private int channelId;

    private final Peer myself;
    private short storageProtocolID;

    /**
     * Hosts with an outgoing connection requested but not yet reported up.
     */
    private Set<Host> pending;
    /**
     * Hosts whose outgoing connection is up; only these are chosen as gossip targets.
     */
    private Set<Host> connectedNeighbors;

    /**
     * Message ids in delivery order, so cleanUp can drop the oldest first.
     */
    private Queue<UUID> receivedInOrder;
    /**
     * Delivery time per message id; holding a key means the message was already delivered.
     */
    private Map<UUID, Long> receivedTimestamps;

    private final Random r;

    public SimpleMetadataGossip(Properties properties, Peer myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME);
        this.myself = myself;

        this.pending = new TreeSet<>();
        this.connectedNeighbors = new TreeSet<>();

        this.receivedInOrder = new LinkedList<>();
        this.receivedTimestamps = new HashMap<>();

        maxHops = Integer.parseInt(properties.getProperty("NimbusMetadata.maxHops", "5"));
        fanout = Integer.parseInt(properties.getProperty("NimbusMetadata.fanout", "4"));
        antiEntropyTimer = Integer.parseInt(properties.getProperty("NimbusMetadata.antiEntropyTimer", "1000"));
        removeTimeWindow = Long.parseLong(properties.getProperty("NimbusMetadata.deliveredTimeout", "600000"));
        storageProtocolID = Short.parseShort(
                properties.getProperty("NimbusMetadata.storageProtocolID", NimbusConstants.NIMBUS_PROTO_ID.toString()
                ));

        r = new Random(System.currentTimeMillis());

        // Without an explicit channel address, the peer's own address is used.
        String address = properties.getProperty("NimbusMetadata.channel.address");
        if (address == null)
            address = myself.getAddress().getHostAddress();
        String port = properties.getProperty("NimbusMetadata.channel.port");
        // The port property has no default. A missing value makes Integer.parseInt throw.
        networkPort = Integer.parseInt(port);

        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port);
        channelId = createChannel("TCPChannel", channelProps);

        // Ids 6001 and 6002 pair each message serializer with its handler on the same channel.
        registerMessageSerializer(channelId, (short) 6001, MetadataMessage.serializer);
        registerMessageSerializer(channelId, (short) 6002, RepairMetadataMessage.serializer);
        registerMessageHandler(channelId, (short) 6001, this::uponMetadataMessage);
        registerMessageHandler(channelId, (short) 6002, this::uponRepairMetadataMessage);

        registerRequestHandler((short) 551, this::uponMetadataRequest);
        registerRequestHandler((short) 552, this::uponRepairMetadataRequest);

        registerReplyHandler((short) 650, this::uponChecksumMetadataReply);
        subscribeNotification((short) 401, this::uponNeighborUp);
        subscribeNotification((short) 402, this::uponNeighborDown);

        registerTimerHandler((short) 401, this::uponAntiEntropyTimer);
        // Channel event ids 1 to 5 map the TCP channel's in and out connection events to their
        // handlers.
        registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
    }

    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Fires the anti-entropy timer every antiEntropyTimer ms; with the default 1000 the first
        // checksum request goes out after one second.
        setupPeriodicTimer(new AntiEntropyMetadataTimer(), antiEntropyTimer, antiEntropyTimer);
    }

    /**
     * Local delivery only records the id, since deliverMessage raises no notification for this
     * node's own messages; copies that come back are not delivered again.
     */
    void uponMetadataRequest(MetadataRequest request, short protoID) {
        MetadataMessage msg = new MetadataMessage(myself, MetadataTypes.FULL_STATE, request.getMetadata(), request.getId());

        //Deliver locally
        deliverMessage(msg.clone(), MetadataTypes.FULL_STATE);

        //Send to neighbours
        ArrayList<Host> validTargets = new ArrayList<>(connectedNeighbors);
        // Picks distinct neighbors at random without replacement: with 6 connected and fanout 4,
        // four are chosen; with only 2 connected, both get it.
        int toSend = fanout;
        while (validTargets.size() > 0 && toSend > 0) {
            sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
            toSend--;
        }
        cleanUp();
    }

    /**
     * The repair message is sent straight to one destination, not gossiped, and is not recorded in
     * the seen set.
     */
    void uponRepairMetadataRequest(RepairMetadataRequest request, short protoID) {
        logger.info("RECEIVED RepairMetadataRequest: {} {}",
                request.getDestination().toString(),
                request.getMetadataType().toString()
        );
        Peer destination = request.getDestination();
        RepairMetadataMessage msg = new RepairMetadataMessage(
                myself,
                request.getMetadataType(),
                request.getMetadata(),
                request.getId()
        );

        // If the destination is not yet connected, a connection is opened and marked pending, but
        // the message is still sent at once.
        if (!connectedNeighbors.contains(destination)) {
            openConnection(destination);
            pending.add(destination);
        }
        sendMessage(msg, destination);
    }


    /**
     * The checksum int is packed into 4 bytes in ByteBuffer's default big-endian order; it is sent
     * to random neighbors but neither delivered locally nor recorded as seen.
     */
    private void uponChecksumMetadataReply(ChecksumMetadataReply reply, short protoID) {
        byte[] bytes = ByteBuffer.allocate(4).putInt(reply.getHash()).array();
        MetadataMessage msg = new MetadataMessage(myself, MetadataTypes.CHECKSUM, bytes, reply.getId());

        ArrayList<Host> validTargets = new ArrayList<>(connectedNeighbors);
        int toSend = fanout;
        while (validTargets.size() > 0 && toSend > 0) {
            sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
            toSend--;
        }
    }

    private void uponMetadataMessage(MetadataMessage msg, Host sender, short protoID, int cID) {
        // A count equal to maxHops still passes: with maxHops 5 a message at 5 is forwarded with
        // 6, and receivers then drop it.
        if (msg.getHopCount() > maxHops) {
            return;
        }

        // Only the first arrival of an id is delivered; later copies are forwarded but raise no
        // notification.
        if (!receivedTimestamps.containsKey(msg.getMID())) {
            //Deliver message to upper layers (Checks not necessary)
            deliverMessage(msg.clone(), msg.getMetadataType());
        }

        //Forward
        msg.incrementHopCount();
        ArrayList<Host> validTargets = new ArrayList<>(connectedNeighbors);
        // Neither the link it came from nor its originator gets the message back.
        validTargets.remove(sender);
        validTargets.remove(msg.getSender());
        int toSend = fanout;
        while (validTargets.size() > 0 && toSend > 0) {
            sendMessage(msg, validTargets.remove(r.nextInt(validTargets.size())));
            toSend--;
        }

        cleanUp();
    }

    /**
     * Repair messages skip the seen check and are not forwarded; each one received from another
     * origin becomes a notification.
     */
    private void uponRepairMetadataMessage(RepairMetadataMessage msg, Host sender, short protoID, int cID) {
        if (!msg.getSender().equals(myself)) {
            triggerNotification(new MetadataNotification(
                    msg.getSender(), msg.getPayload(), msg.getMetadataType())
            );
        }
    }

    /**
     * pending.add returns false for a host already pending, so a second NeighborUp does not open a
     * second connection.
     */
    private void uponNeighborUp(NeighborUp up, short protoID) {
        Host h = new Host(up.getPeer().getAddress(), networkPort);
        logger.info("Got neighbor: " + h.toString());
        if (! connectedNeighbors.contains(h) && pending.add(h)) {
            openConnection(h);
        }
    }

    /**
     * The host leaves whichever set holds it and its connection is closed; unknown hosts are
     * ignored.
     */
    private void uponNeighborDown(NeighborDown down, short protoID) {
        Host h = new Host(down.getPeer().getAddress(), networkPort);
        logger.info("Neighbor down: {}", h.toString());
        if(connectedNeighbors.remove(h)){
            closeConnection(h);
        } else if(pending.remove(h)) {
            closeConnection(h);
        }
    }

    /**
     * The storage protocol answers with a ChecksumMetadataReply, handled by
     * uponChecksumMetadataReply.
     */
    private void uponAntiEntropyTimer(AntiEntropyMetadataTimer timer, long timerID) {
        ChecksumMetadataRequest request = new ChecksumMetadataRequest();
        sendRequest(request, storageProtocolID);
    }

    /**
     * A dropped outgoing connection removes the host from both sets with no reconnect attempt.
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
     * A failed connection to a tracked host moves it back to pending and retries at once, and
     * keeps retrying on each failure.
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
     * Only a pending host is promoted, so an up event for a host already dropped by NeighborDown
     * leaves it out of the target set.
     */
    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);
        if (!connectedNeighbors.contains(h) && pending.remove(h)) {
            connectedNeighbors.add(h);
        }
    }

    /**
     * Incoming connections are only logged; targets depend solely on outgoing ones.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    // ------ AUXILIARY FUNCTIONS ------

    /*
     * DeliverOnce INVARIANTS on this layer
     * Before delivering a message, add it to the received messages set
     * Periodically clean up the received messages
     * */

    private void deliverMessage(MetadataMessage msg, MetadataTypes type) {
        // The id is recorded before notifying, so a copy arriving later is treated as already
        // delivered.
        receivedInOrder.add(msg.getMID());
        receivedTimestamps.put(msg.getMID(), System.currentTimeMillis());
        // Messages originating here are recorded but not announced to upper layers.
        if (!myself.equals(msg.getSender())) {
            triggerNotification(new MetadataNotification(msg.getSender(), msg.getPayload(), type));
        }
    }


    /**
     * Timestamps grow in queue order, so the loop stops at the first unexpired id: with the
     * default window, an id delivered at 1000 ms is removed once now exceeds 601000 ms.
     */
    private void cleanUp() {
        long now = System.currentTimeMillis();
        while (!receivedInOrder.isEmpty() &&
                receivedTimestamps.get(receivedInOrder.peek()) + removeTimeWindow < now) {
            receivedTimestamps.remove(receivedInOrder.remove());
        }
    }
}
