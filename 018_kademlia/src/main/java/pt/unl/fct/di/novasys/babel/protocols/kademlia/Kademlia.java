/*
 * Runs a Kademlia-style distributed hash table node on Babel. It keeps a routing table of peers
 * ordered by id, a local key-to-bytes map, and a map of open lookup sessions. Store, find-node and
 * find-value requests from upper protocols each open a SearchSession through nodeLookup. That
 * session queries the alpha closest known peers and widens with every KClosestMessage reply until
 * nothing new turns up; then its consumer stores the value on the peers found or replies to the
 * requester. Joining works in two steps: the constructor pings a configured contact, and that
 * contact's PONG fills the routing table and triggers start(), which looks up the node's own id.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.DiscoverableProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.messages.FindNodeMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.messages.FindValueMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.messages.FoundValueMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.messages.KClosestMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.messages.PingMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.messages.PongMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.messages.StoreMessage;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.replies.FindNodeReply;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.replies.FindValueReply;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.replies.StoreReply;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.requests.FindNodeRequest;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.requests.FindValueRequest;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.requests.StoreRequest;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.DynamicFlatKBuckets;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.PeerInfo;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable.RoutingTable;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.utils.SearchSession;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Besides message handling, the class answers the discovery hooks (readyToStart, needsDiscovery,
 * addContact, getContact) purely from the routing table's contents.
 */
public class Kademlia extends DiscoverableProtocol {

    private static final Logger logger = LogManager.getLogger(Kademlia.class);

    public final static short PROTOCOL_ID = 4911;
    public final static String PROTOCOL_NAME = "Kademlia";

    /**
     * This node's id and address, carried in PING, PONG, FIND_NODE, FIND_VALUE and STORE messages
     * so that receivers of the first four can add the sender to their routing table.
     */
    private final PeerInfo myInfo;

    /**
     * k sizes the routing table buckets, the lists returned in KClosestMessage replies and each
     * SearchSession; alpha is only how many peers a lookup queries first.
     */
    private int k;
    private int alpha;

    /**
     * Open lookups keyed by session id; an entry is removed exactly when its consumer is called,
     * so replies that arrive later find no session and are dropped.
     */
    private Map<UUID, SearchSession> sessions;
    private RoutingTable routingTable;
    /**
     * Filled only by incoming StoreMessages and read only when answering FIND_VALUE; a later store
     * for an equal key replaces the earlier bytes.
     */
    private Map<BigInteger, byte[]> store;

    protected int channelId;

    // set when the join lookup for this node's own id has been sent
    private boolean started = false;

    public final static String PAR_K = "Kademlia.k";
    public final static String PAR_ALPHA = "Kademlia.alpha";
    public final static String PAR_CHANNEL_ADDRESS = "Kademlia.Channel.Address";
    public final static String PAR_CHANNEL_PORT = "Kademlia.Channel.Port";
    public final static String PAR_CONTACT = "Kademlia.Contact";

    public Kademlia(String channelName, Properties props, Host myself, BigInteger nodeId)
            throws HandlerRegistrationException, IOException {
        super("Kademlia", PROTOCOL_ID);
        setMyself(myself);

        // Absent keys default to "-1", which acts as a missing marker, so an explicit value of -1
        // also stops the process; a non-numeric value throws NumberFormatException from the
        // constructor instead.
        k = Integer.parseInt(props.getProperty(PAR_K,"-1"));
        alpha = Integer.parseInt(props.getProperty(PAR_ALPHA,"-1"));

        if(k==-1 || alpha==-1) {
            System.err.println("Missing configuration for protocol parameters.");
            System.exit(1);
        }

        // The node id is supplied by the caller; only the address and port come from the host.
        myInfo = new PeerInfo(nodeId, myself.getAddress(), myself.getPort());
        routingTable = new DynamicFlatKBuckets(myInfo, k);
        store = new HashMap<>();
        sessions = new HashMap<>();

        Properties channelProps = new Properties();
        // The channel binds to the configured address only when both address and port are given;
        // with just one of them the node's own host is used.
        if (props.containsKey(PAR_CHANNEL_ADDRESS) && props.containsKey(PAR_CHANNEL_PORT)) {
            String address = props.getProperty(PAR_CHANNEL_ADDRESS);
            String port = props.getProperty(PAR_CHANNEL_PORT);

            channelProps.setProperty("address", address);
            channelProps.setProperty("port", port);

            channelId = createChannel("TCPChannel", channelProps);
        } else {
            if (getMyself() == null)
                throw new RuntimeException("Cannot determine the interface and address to bind to");

            channelProps.setProperty("address", getMyself().getAddress().getHostAddress());
            channelProps.setProperty("port", "" + getMyself().getPort()); //The actual listen port

            channelId = createChannel("TCPChannel", channelProps);
        }
        // Makes the bare sendMessage calls below go out on this TCP channel.
        setDefaultChannel(channelId);

        /*--------------------- Register Message Serializers ----------------------------- */
        registerMessageSerializer(channelId, PingMessage.MSG_CODE, PingMessage.serializer);
        // Serializers are registered before the contact is pinged below, since sending that PING
        // needs the PingMessage serializer.
        registerMessageSerializer(channelId, PongMessage.MSG_CODE, PongMessage.serializer);
        registerMessageSerializer(channelId, StoreMessage.MSG_CODE, StoreMessage.serializer);
        registerMessageSerializer(channelId, FindNodeMessage.MSG_CODE, FindNodeMessage.serializer);
        registerMessageSerializer(channelId, FindValueMessage.MSG_CODE, FindValueMessage.serializer);
        registerMessageSerializer(channelId, KClosestMessage.MSG_CODE, KClosestMessage.serializer);
        registerMessageSerializer(channelId, FoundValueMessage.MSG_CODE, FoundValueMessage.serializer);

        // The contact must be written as host:port; an empty value or "none" is refused with exit
        // status 1, while a malformed one exits with -1.
        if(props.containsKey(PAR_CONTACT)) {
            String contact = props.getProperty(PAR_CONTACT).trim();
            if (contact.isEmpty() || contact.equalsIgnoreCase("none")) {
                System.err.println("Invalid contact on configuration: '" + props.getProperty(PAR_CONTACT));
                System.exit(1);
            }
            try {
                String[] hostElems = contact.split(":");
                // The port is parsed as an int; a non-numeric port, a missing ":" or an
                // unresolvable host is caught below and the process exits with status -1.
                Host c = new Host(InetAddress.getByName(hostElems[0]), Integer.parseInt(hostElems[1]));
                addContact(c);
            } catch (Exception e) {
                System.err.println("Invalid contact on configuration: '" + props.getProperty(PAR_CONTACT));
                e.printStackTrace();
                System.exit(-1);
            }
        }

        /*--------------------- Register Request Handlers ----------------------------- */
        registerRequestHandler((short) 4902, (request, sourceProto) -> uponStoreRequest((StoreRequest) request, sourceProto));
        registerRequestHandler((short) 4905, (request, sourceProto) -> uponFindNodeRequest((FindNodeRequest) request, sourceProto));
        registerRequestHandler((short) 4904, (request, sourceProto) -> uponFindValueRequest((FindValueRequest) request, sourceProto));

        /*--------------------- Register Message Handlers ----------------------------- */
        registerMessageHandler(channelId, (short) 4901, (msg, from, sourceProto, channelId) -> uponPingMessage((PingMessage) msg, from, sourceProto, channelId));
        registerMessageHandler(channelId, (short) 4941, (msg, from, sourceProto, channelId) -> uponPongMessage((PongMessage) msg, from, sourceProto, channelId));
        registerMessageHandler(channelId, (short) 4912, (msg, from, sourceProto, channelId) -> uponStoreMessage((StoreMessage) msg, from, sourceProto, channelId));
        registerMessageHandler(channelId, (short) 4903, (msg, from, sourceProto, channelId) -> uponFindNodeMessage((FindNodeMessage) msg, from, sourceProto, channelId));
        registerMessageHandler(channelId, (short) 4914, (msg, from, sourceProto, channelId) -> uponFindValueMessage((FindValueMessage) msg, from, sourceProto, channelId));
        registerMessageHandler(channelId, (short) 4803, (msg, from, sourceProto, channelId) -> uponKClosestMessage((KClosestMessage) msg, from, sourceProto, channelId));
        registerMessageHandler(channelId, (short) 4702, (msg, from, sourceProto, channelId) -> uponFoundValueMessage((FoundValueMessage) msg, from, sourceProto, channelId));

        /*--------------------- Register Channel Event Handlers ----------------------------- */
        registerChannelEventHandler(channelId, (short) 3, (event, channelId1) -> uponOutConnectionDown((OutConnectionDown) event, channelId1));
        registerChannelEventHandler(channelId, (short) 4, (event, channelId1) -> uponOutConnectionFailed((OutConnectionFailed<?>) event, channelId1));
        registerChannelEventHandler(channelId, (short) 5, (event, channelId1) -> uponOutConnectionUp((OutConnectionUp) event, channelId1));
        registerChannelEventHandler(channelId, (short) 2, (event, channelId1) -> uponInConnectionUp((InConnectionUp) event, channelId1));
        registerChannelEventHandler(channelId, (short) 1, (event, channelId1) -> uponInConnectionDown((InConnectionDown) event, channelId1));

    }

    /**
     * All setup happens in the constructor; joining begins in start(), which a PONG calls once a
     * peer is known.
     */
    @Override
    public void init(Properties props) {

    }

    /**
     * Joins the overlay: a lookup for this node's own id introduces it to the peers closest to it.
     */
    @Override
    public void start() {
        // The flag is set before the lookup so that a PONG handled later does not start a second
        // join; the join's consumer only logs the table size.
        started = true;
        nodeLookup(new SearchSession(myInfo.getNodeId(), k,
                closest -> logger.info("Join lookup done, {} peers known.", routingTable.size())));
    }

    // Value lookups ask with FIND_VALUE, node lookups with FIND_NODE.
    private ProtoMessage lookupMessage(SearchSession session) {
        // A FIND_VALUE receiver answers with either the value or its closest peers, so one session
        // handles both kinds of reply.
        if (session.isFindValue())
            return new FindValueMessage(session.getTarget(), session.getSessionId(), myInfo);
        return new FindNodeMessage(session.getTarget(), session.getSessionId(), myInfo);
    }

    /**
     * Public so another protocol can run a lookup with its own session and consumer; the consumer
     * gets getClosest(), or the stored bytes for a value lookup.
     */
    public void nodeLookup(SearchSession session) {
        logger.info("Received nodeLookup for {}", session.getTarget());
        // The session is registered before any lookup message leaves, so the KClosestMessage
        // handler can find it when replies arrive.
        sessions.put(session.getSessionId(), session);

        // The session is seeded with what findClosest returns for alpha, and the same list
        // receives the first queries. If that list is empty, nothing is sent and the session
        // ends at once with its consumer receiving getClosest().
        ArrayList<PeerInfo> peers = routingTable.findClosest(session.getTarget(), alpha);
        if (peers.isEmpty()) {
            sessions.remove(session.getSessionId());
            session.getConsumer().accept(session.getClosest());
            return;
        }
        // Every seed is added before any is queried; the results of addClosest are ignored here
        // because all seeds get queried anyway.
        for (PeerInfo peer : peers) {
            session.addClosest(peer);
        }
        for (PeerInfo peer : peers) {
            // A new message object is built for each peer; queried records the host so that
            // allAnswered waits for its reply or its connection failure.
            sendMessage(lookupMessage(session), peer.getAsHost());
            session.queried(peer.getAsHost());
        }
    }

    /**
     * A lookup ends when a KClosestMessage contributes no peer for which addClosest returns true
     * and every query it sent has been answered (or its connection failed). The session's consumer
     * then receives getClosest().
     */
    private void uponKClosestMessage(KClosestMessage msg, Host from, short sourceProto, int channelId) {
        logger.info("Received KClosestMessage from {}, with sessionId {}", from, msg.getSessionId());

        // Replies for sessions that have already finished, or were never opened here, are ignored.
        if(!sessions.containsKey(msg.getSessionId()))
            return;

        SearchSession session = sessions.get(msg.getSessionId());
        // The sender is marked as answered first, so the allAnswered check below already counts
        // this reply.
        session.answered(from);

        boolean changed = false;

        for(PeerInfo peer : msg.getClosest()) {
            boolean toSearch = session.addClosest(peer);
            // A lookup message is sent only to peers that addClosest reports as new to search, so
            // each reply can trigger at most one query per listed peer.
            if (toSearch) {
                sendMessage(lookupMessage(session), peer.getAsHost());
                session.queried(peer.getAsHost());
                changed = true;
            }
        }

        // Example with alpha 3: three queries go out; the first reply adds two new peers, so two
        // more queries go out; replies that add no peer while others are pending change nothing;
        // the reply that completes the set and adds no new peer calls the consumer.
        if(!changed && session.allAnswered()) {
            sessions.remove(msg.getSessionId());
            session.getConsumer().accept(session.getClosest());
        }
    }

    private void uponFoundValueMessage(FoundValueMessage msg, Host from, short sourceProto, int channelId) {
        logger.info("Received FoundValueMessage from {}, with sessionId {}", from, msg.getSessionId());

        if(!sessions.containsKey(msg.getSessionId()))
            return;

        // The first value found ends the lookup at once; queries still pending are dropped through
        // the check above. Only value sessions send FIND_VALUE, so only they can receive this
        // message.
        SearchSession session = sessions.remove(msg.getSessionId());
        session.getConsumer().accept(msg.getData());
    }

    private void uponPingMessage(PingMessage msg, Host from, short sourceProto, int channelId) {
        logger.info("Received PING message from {}.", from);
        // The pinger becomes known here, and the PONG gives it this node's info in return.
        routingTable.add(msg.getPeerInfo());
        PongMessage reply = new PongMessage(myInfo);
        sendMessage(reply, from);
    }

    private void uponPongMessage(PongMessage msg, Host from, short sourceProto, int channelId) {
        logger.info("Received PONG message from {}.", from);
        // This is how a contact pinged by addContact gets into the routing table, because only its
        // PONG carries its id.
        routingTable.add(msg.getPeerInfo());
        // The first answer to a ping means a peer is known, so the join lookup can run.
        if (!started && readyToStart())
            start();
    }

    private void uponStoreRequest(StoreRequest request, short sourceProto) {
        BigInteger key = request.getKey();
        byte[] data = request.getData();
        logger.info("Received STORE request for key {}.", key);

        // The consumer receives the k closest peers found; each gets a StoreMessage, and the
        // requester is answered after the sends are queued, with no wait for any acknowledgement.
        // If no peer was found, the reply is still sent.
        Consumer<Object> callback = (Object infoList) -> {
            for (PeerInfo info : (Collection<PeerInfo>) infoList) {
                sendMessage(new StoreMessage(key, data, myInfo), info.getAsHost());
            }

            sendReply(new StoreReply(key, data), sourceProto);
        };

        SearchSession searchSession = new SearchSession(key, k, callback);
        nodeLookup(searchSession);
    }

    private void uponStoreMessage(StoreMessage msg, Host from, short sourceProto, int channelId) {
        BigInteger key = msg.getKey();
        byte[] data = msg.getData();
        logger.info("Storing <{},{}>.", key, data);
        // Store messages replace any earlier value for the same key, and, unlike PING or
        // FIND_NODE, they do not add the sender to the routing table.
        store.put(key, data);
    }

    private void uponFindNodeMessage(FindNodeMessage msg, Host from, short sourceProto, int channelId) {
        BigInteger nodeId = msg.getNodeId();
        logger.info("Received FIND_NODE message for node {} from {}.", nodeId, from);
        // The requester is added to the routing table on every FIND_NODE before the closest peers
        // are computed.
        routingTable.add(msg.getPeerInfo());
        ArrayList<PeerInfo> closest = routingTable.findClosest(nodeId, k);
        KClosestMessage reply = new KClosestMessage(closest, msg.getSessionId());
        sendMessage(reply, from);
    }

    private void uponFindNodeRequest(FindNodeRequest msg, short sourceProto) {
        BigInteger target = msg.getNodeId();

        logger.info("Received FIND_NODE request for node {}.", target);

        Consumer<Object> callback = (Object infoList) -> {
            // The consumer's collection is copied into a new list that the reply holds.
            sendReply(new FindNodeReply(target, new ArrayList<>((Collection<PeerInfo>) infoList)), sourceProto);
        };

        SearchSession searchSession = new SearchSession(target, k, callback);
        nodeLookup(searchSession);
    }

    private void uponFindValueRequest(FindValueRequest request, short sourceProto) {
        BigInteger key = request.getKey();

        logger.info("Received FIND_VALUE request for value {}.", key);

        Consumer<Object> callback = (Object data) -> {
            // The lookup ends with the found bytes, or with the closest peers when nobody had the key.
            sendReply(new FindValueReply(key, data instanceof byte[] b ? Optional.of(b) : Optional.empty()), sourceProto);
        };

        SearchSession searchSession = new SearchSession(key, k, callback, true);
        nodeLookup(searchSession);
    }

    private void uponFindValueMessage(FindValueMessage msg, Host from, short sourceProto, int channelId) {
        BigInteger key = msg.getKey();
        logger.info("Received FIND_VALUE message for value {} from {}.", key, from);

        /* Reply with (A) value, if stored, or (B) k-closest nodes, if not */
        byte[] value = store.get(key);
        if (value != null) {
            logger.info("Replying with value.");
            FoundValueMessage reply = new FoundValueMessage(value, msg.getSessionId());
            sendMessage(reply, from);
        } else {
            logger.info("Replying with closest nodes.");
            ArrayList<PeerInfo> closest = routingTable.findClosest(key, k);
            KClosestMessage reply = new KClosestMessage(closest, msg.getSessionId());
            sendMessage(reply, from);
        }
    }

    /*--------------------------------- Channel Events ---------------------------------------- */

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        logger.trace("Host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        logger.trace("Connection to host {} failed, cause: {}", event.getNode(), event.getCause());
        // An unreachable peer answers no query: a lookup left waiting only for it ends here.
        for (SearchSession session : new ArrayList<>(sessions.values())) {
            if (session.answered(event.getNode()) && session.allAnswered()) {
                sessions.remove(session.getSessionId());
                session.getConsumer().accept(session.getClosest());
            }
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        logger.trace("Host (out) {} is up", event.getNode());
    }

    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }

    // Ready once some peer is known.
    @Override
    public boolean readyToStart() {
        // start() is called from the PONG handler once this first returns true.
        return routingTable.size() > 0;
    }

    @Override
    public boolean needsDiscovery() { return routingTable.size() == 0; }

    // The contact's id is not known yet: it is pinged, and its PONG adds it to the routing table.
    @Override
    public void addContact(Host host) {
        // The connection is opened explicitly before the PING is sent to the host.
        openConnection(host);
        sendMessage(new PingMessage(myInfo), host);
    }

    // The known peer closest to this node, or null when none is known.
    @Override
    public Host getContact() {
        // Returns the single peer that findClosest ranks first for this node's own id, or null
        // when the table is empty.
        ArrayList<PeerInfo> closest = routingTable.findClosest(myInfo.getNodeId(), 1);
        return closest.isEmpty() ? null : closest.get(0).getAsHost();
    }

}
