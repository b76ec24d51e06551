/*
 * Keeps this node's HyParView membership: a small active view of neighbours, each opened as an
 * outbound connection, and a larger passive view of backups. The constructor reads the settings,
 * creates the TCP channel and registers every handler; init then announces the channel, sends a
 * JoinMessage to the contact if there is one, and starts the periodic shuffle. A join spreads as
 * ForwardJoin random walks, and the node where a walk ends adds the newcomer as a neighbour. Each
 * shuffle first tries to refill the active view from the passive one, then sends a sample on a
 * random walk whose reply is merged into the passive view. Disconnects and lost or failed
 * connections remove neighbours and trigger a refill.
 */
package pt.unl.fct.di.novasys.babel.protocols.hyparview;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.messages.DisconnectMessage;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.messages.ForwardJoinMessage;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.messages.JoinMessage;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.messages.JoinReplyMessage;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.messages.NeighborReplyMessage;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.messages.NeighborRequestMessage;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.messages.ShuffleMessage;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.messages.ShuffleReplyMessage;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.timers.ShuffleTimer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleReply;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleRequest;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * HyParView partial-view membership over its own TCP channel. The active view holds the neighbours
 * (each with an outbound connection); the passive view holds backups that replace failed active
 * neighbours. Neighbours are announced with NeighborUp / NeighborDown, and the channel is offered
 * to other protocols with a ChannelAvailableNotification.
 */
public class HyParView extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(HyParView.class);

    public static final short PROTOCOL_ID = 400;
    public static final String PROTOCOL_NAME = "HyParView";

    public static final String PAR_CONTACT = PROTOCOL_NAME + ".Contact";
    public static final String PAR_ACTIVE_VIEW = PROTOCOL_NAME + ".ActiveView";
    public static final String PAR_PASSIVE_VIEW = PROTOCOL_NAME + ".PassiveView";
    public static final String PAR_ARWL = PROTOCOL_NAME + ".ARWL";
    public static final String PAR_PRWL = PROTOCOL_NAME + ".PRWL";
    public static final String PAR_K_ACTIVE = PROTOCOL_NAME + ".KActive";
    public static final String PAR_K_PASSIVE = PROTOCOL_NAME + ".KPassive";
    public static final String PAR_SHUFFLE_PERIOD = PROTOCOL_NAME + ".ShufflePeriod";

    private final int activeViewSize;
    private final int passiveViewSize;
    /**
     * arwl is the starting TTL of ForwardJoin and Shuffle walks; a forwarded join goes into the
     * passive view at the node where the decremented TTL equals prwl.
     */
    private final short arwl;
    private final short prwl;
    /**
     * Number of active and passive peers added to each shuffle sample, besides this node itself.
     */
    private final int kActive;
    private final int kPassive;
    private final long shufflePeriod;

    private final Host myself;
    private final int channelId;
    private final Host contact;

    /**
     * Always disjoint and never hold myself: addToActiveView removes the host from the passive
     * view, and neither addToPassiveView nor mergeIntoPassiveView adds an active neighbour.
     */
    private final Set<Host> activeView;
    private final Set<Host> passiveView;
    /** Passive peers that were sent a NeighborRequestMessage and have not answered yet. */
    private final Set<Host> pending;
    /** Samples sent in shuffles still waiting for a reply, by sequence number. */
    private final Map<Integer, List<Host>> pendingShuffles;
    /**
     * Incremented before each shuffle is sent, so the first shuffle has number 1.
     */
    private int shuffleSequenceNumber;

    private final Random rnd;

    /**
     * @param channelName prefix of optional channel settings: a property channelName.key is passed to
     *                    the TCP channel as key (e.g. channel.hyparview.heartbeat_interval)
     * @param myself      address and port the channel binds to; it identifies this node
     */
    public HyParView(String channelName, Properties props, Host myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.myself = myself;

        this.activeViewSize = Integer.parseInt(props.getProperty(PAR_ACTIVE_VIEW, "5"));
        this.passiveViewSize = Integer.parseInt(props.getProperty(PAR_PASSIVE_VIEW, "30"));
        this.arwl = Short.parseShort(props.getProperty(PAR_ARWL, "6"));
        this.prwl = Short.parseShort(props.getProperty(PAR_PRWL, "3"));
        this.kActive = Integer.parseInt(props.getProperty(PAR_K_ACTIVE, "3"));
        this.kPassive = Integer.parseInt(props.getProperty(PAR_K_PASSIVE, "4"));
        this.shufflePeriod = Long.parseLong(props.getProperty(PAR_SHUFFLE_PERIOD, "10000"));

        // An absent, empty or "none" contact makes this node the first of the overlay.
        String c = props.getProperty(PAR_CONTACT, "none").trim();
        // Only an address:port value is parsed; a value without a colon makes hostElems[1] throw,
        // and an unknown host name makes InetAddress.getByName throw.
        if (!c.isEmpty() && !c.equalsIgnoreCase("none")) {
            String[] hostElems = c.split(":");
            this.contact = new Host(InetAddress.getByName(hostElems[0]), Integer.parseInt(hostElems[1]));
        } else {
            this.contact = null;
        }

        this.activeView = new HashSet<>();
        this.passiveView = new HashSet<>();
        this.pending = new HashSet<>();
        this.pendingShuffles = new HashMap<>();
        this.shuffleSequenceNumber = 0;
        this.rnd = new Random();

        Properties channelProps = new Properties();
        String prefix = channelName + ".";
        for (String key : props.stringPropertyNames())
            if (key.startsWith(prefix))
                channelProps.setProperty(key.substring(prefix.length()), props.getProperty(key));
        // Set after the prefixed settings are copied, so the bind address and port always come
        // from myself even if channelName.address or channelName.port is given.
        channelProps.setProperty("address", myself.getAddress().getHostAddress());
        channelProps.setProperty("port", "" + myself.getPort());
        channelId = createChannel("TCPChannel", channelProps);
        // Makes the sendMessage, openConnection and closeConnection calls below use this channel
        // without naming it.
        setDefaultChannel(channelId);

        /*--------------------- Register Message Serializers ----------------------------- */
        registerMessageSerializer(channelId, JoinMessage.MSG_CODE, JoinMessage.serializer);
        registerMessageSerializer(channelId, JoinReplyMessage.MSG_CODE, JoinReplyMessage.serializer);
        registerMessageSerializer(channelId, ForwardJoinMessage.MSG_CODE, ForwardJoinMessage.serializer);
        registerMessageSerializer(channelId, NeighborRequestMessage.MSG_CODE, NeighborRequestMessage.serializer);
        registerMessageSerializer(channelId, NeighborReplyMessage.MSG_CODE, NeighborReplyMessage.serializer);
        registerMessageSerializer(channelId, DisconnectMessage.MSG_CODE, DisconnectMessage.serializer);
        registerMessageSerializer(channelId, ShuffleMessage.MSG_CODE, ShuffleMessage.serializer);
        registerMessageSerializer(channelId, ShuffleReplyMessage.MSG_CODE, ShuffleReplyMessage.serializer);

        /*-------------------- Register Message Handlers ---------------------------- */
        registerMessageHandler(channelId, JoinMessage.MSG_CODE, this::uponJoin);
        registerMessageHandler(channelId, JoinReplyMessage.MSG_CODE, this::uponJoinReply);
        registerMessageHandler(channelId, ForwardJoinMessage.MSG_CODE, this::uponForwardJoin);
        registerMessageHandler(channelId, NeighborRequestMessage.MSG_CODE, this::uponNeighborRequest);
        // The extra handler runs after the message has been sent; it closes connections that were
        // opened only to carry this reply.
        registerMessageHandler(channelId, NeighborReplyMessage.MSG_CODE, this::uponNeighborReply, this::uponLastMessageSent);
        registerMessageHandler(channelId, DisconnectMessage.MSG_CODE, this::uponDisconnect, this::uponLastMessageSent);
        registerMessageHandler(channelId, ShuffleMessage.MSG_CODE, this::uponShuffle);
        registerMessageHandler(channelId, ShuffleReplyMessage.MSG_CODE, this::uponShuffleReply, this::uponLastMessageSent);

        /*-------------------- Register Timer and Request Handlers ---------------------------- */
        registerTimerHandler(ShuffleTimer.TIMER_ID, this::uponShuffleTimer);
        // Requests with id 401 are handled as GetNeighborsSampleRequest.
        registerRequestHandler((short) 401, this::uponGetSampleRequest);

        /*---------------------- Register Channel Event Handlers ------------------------------ */
        registerChannelEventHandler(channelId, OutConnectionDown.EVENT_ID, this::uponOutConnectionDown);
        registerChannelEventHandler(channelId, OutConnectionFailed.EVENT_ID, this::uponOutConnectionFailed);
        registerChannelEventHandler(channelId, OutConnectionUp.EVENT_ID, this::uponOutConnectionUp);
        registerChannelEventHandler(channelId, InConnectionUp.EVENT_ID, this::uponInConnectionUp);
        registerChannelEventHandler(channelId, InConnectionDown.EVENT_ID, this::uponInConnectionDown);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Protocols without a channel of their own (RandomTour, AntiEntropy) share this one.
        triggerNotification(new ChannelAvailableNotification(PROTOCOL_ID, PROTOCOL_NAME, channelId, myself));

        // The contact replies with a JoinReplyMessage, which adds it to this node's active view; a
        // node without a contact waits for others to join it.
        if (contact != null) {
            logger.debug("Joining the overlay through {}", contact);
            openConnection(contact);
            sendMessage(new JoinMessage(), contact);
        }
        // The first shuffle runs one full period after init, then every shufflePeriod
        // milliseconds.
        setupPeriodicTimer(new ShuffleTimer(), shufflePeriod, shufflePeriod);
    }

    /* --------------------------------- Views ------------------------------------- */

    private Host randomFrom(Collection<Host> hosts, Host... excluded) {
        // Works on a copy, so the given collection is never changed; with hosts {A, B} and
        // excluded B the result is always A, and with nothing left it is null.
        List<Host> candidates = new ArrayList<>(hosts);
        for (Host h : excluded)
            candidates.remove(h);
        if (candidates.isEmpty())
            return null;
        return candidates.get(rnd.nextInt(candidates.size()));
    }

    /**
     * Picks distinct hosts without replacement: the result has min(size, hosts.size()) entries and
     * is empty when size is zero or negative.
     */
    private List<Host> randomSample(Collection<Host> hosts, int size) {
        List<Host> l = new ArrayList<>(hosts);
        List<Host> sample = new ArrayList<>();
        while (sample.size() < size && !l.isEmpty())
            sample.add(l.remove(rnd.nextInt(l.size())));
        return sample;
    }

    /**
     * Adds a peer to the active view, opening the connection to it. When the view is full a random
     * neighbour is dropped first (told with a DisconnectMessage and kept in the passive view).
     */
    private void addToActiveView(Host h) {
        if (h.equals(myself) || activeView.contains(h))
            return;
        if (activeView.size() >= activeViewSize) {
            // The evicted neighbour must leave the active view before addToPassiveView, which
            // ignores any host still in the active view.
            Host dropped = randomFrom(activeView);
            activeView.remove(dropped);
            // The connection to the dropped peer is not closed here: once the DisconnectMessage is
            // sent, uponLastMessageSent closes it because the peer is no longer active or pending.
            sendMessage(new DisconnectMessage(), dropped);
            addToPassiveView(dropped);
            logger.debug("Dropped {} from the active view", dropped);
            triggerNotification(new NeighborDown(dropped));
        }
        // Also ends any neighbour request still pending with this peer, so the slot it held in
        // refillActiveView is released.
        passiveView.remove(h);
        pending.remove(h);
        activeView.add(h);
        openConnection(h);
        logger.debug("Added {} to the active view {}", h, activeView);
        triggerNotification(new NeighborUp(h));
    }

    private void addToPassiveView(Host h) {
        if (h.equals(myself) || activeView.contains(h) || passiveView.contains(h))
            return;
        // Evicts random passive peers until there is room for one more.
        while (passiveView.size() >= passiveViewSize)
            passiveView.remove(randomFrom(passiveView));
        passiveView.add(h);
    }

    /**
     * Merges a received sample into the passive view. Room is made by removing first the entries
     * this node sent in the same exchange, then random ones.
     */
    private void mergeIntoPassiveView(List<Host> sample, List<Host> sent) {
        List<Host> fresh = new ArrayList<>();
        // fresh holds each new host once, so duplicates in the sample and hosts already known are
        // not counted toward the room needed.
        for (Host h : sample)
            if (!h.equals(myself) && !activeView.contains(h) && !passiveView.contains(h) && !fresh.contains(h))
                fresh.add(h);
        // With a limit of 30, a full passive view and 3 fresh hosts, sent entries are removed
        // until the total is 30 again; entries no longer in the view free no room, so the loop may
        // run through all of sent.
        for (int i = 0; i < sent.size() && passiveView.size() + fresh.size() > passiveViewSize; i++)
            passiveView.remove(sent.get(i));
        // Random evictions cover whatever the sent entries could not free; the isEmpty test stops
        // the loop when fresh alone exceeds the limit.
        while (!passiveView.isEmpty() && passiveView.size() + fresh.size() > passiveViewSize)
            passiveView.remove(randomFrom(passiveView));
        passiveView.addAll(fresh);
    }

    /**
     * When the active view is not full, asks a random passive peer to become a neighbour. The
     * request has priority when this node has no neighbour at all.
     */
    private void refillActiveView() {
        // Pending requests count as filled slots: with a limit of 5, 3 neighbours and 2 requests
        // out, no new request is sent.
        if (activeView.size() + pending.size() >= activeViewSize)
            return;
        List<Host> candidates = new ArrayList<>(passiveView);
        candidates.removeAll(pending);
        Host h = randomFrom(candidates);
        if (h == null)
            return;
        pending.add(h);
        openConnection(h);
        // The priority flag is true only when this node has no neighbour, which makes the receiver
        // accept even with a full active view.
        sendMessage(new NeighborRequestMessage(activeView.isEmpty()), h);
        logger.debug("Asked passive peer {} to become a neighbour", h);
    }

    private void removeFromActiveView(Host h) {
        // NeighborDown is triggered only for a host that really was a neighbour, so repeated
        // failures do not announce it twice.
        if (activeView.remove(h)) {
            logger.debug("Neighbour {} is down", h);
            triggerNotification(new NeighborDown(h));
        }
    }

    /* --------------------------------- Messages --------------------------------------- */

    private void uponJoin(JoinMessage m, Host from, short sourceProto, int channelId) {
        logger.debug("Join from {}", from);
        // The joiner is added even when the active view is full, evicting a random neighbour.
        addToActiveView(from);
        sendMessage(new JoinReplyMessage(), from);
        // Every other neighbour starts its own random walk for the joiner with TTL arwl.
        for (Host h : activeView)
            if (!h.equals(from))
                sendMessage(new ForwardJoinMessage(from, arwl), h);
    }

    private void uponJoinReply(JoinReplyMessage m, Host from, short sourceProto, int channelId) {
        addToActiveView(from);
    }

    private void uponForwardJoin(ForwardJoinMessage m, Host from, short sourceProto, int channelId) {
        Host newNode = m.getNewNode();
        // A walk for a node that is already a neighbour, or for this node, stops here without a
        // reply.
        if (newNode.equals(myself) || activeView.contains(newNode))
            return;
        short ttl = m.decrementTTL();
        // The next hop excludes both the sender and the new node; with one neighbour or fewer, the
        // walk ends at this node.
        Host next = activeView.size() > 1 ? randomFrom(activeView, from, newNode) : null;
        // The walk ends here when its time to live runs out or there is no other neighbour.
        if (ttl <= 0 || next == null) {
            // The newcomer becomes a neighbour here, and the JoinReplyMessage makes it add this
            // node in turn.
            addToActiveView(newNode);
            sendMessage(new JoinReplyMessage(), newNode);
        } else {
            if (ttl == prwl)
                addToPassiveView(newNode);
            // The same message is passed on with its decremented TTL.
            sendMessage(m, next);
        }
    }

    private void uponNeighborRequest(NeighborRequestMessage m, Host from, short sourceProto, int channelId) {
        // Accepts when the request has priority, when there is room, or when the sender already is
        // a neighbour, in which case addToActiveView changes nothing.
        if (m.isPriority() || activeView.size() < activeViewSize || activeView.contains(from)) {
            addToActiveView(from);
            sendMessage(new NeighborReplyMessage(true), from);
        } else {
            // The connection is opened only to carry the refusal; uponLastMessageSent closes it
            // after sending unless the peer is active or pending.
            openConnection(from);
            sendMessage(new NeighborReplyMessage(false), from);
            addToPassiveView(from);
        }
    }

    private void uponNeighborReply(NeighborReplyMessage m, Host from, short sourceProto, int channelId) {
        // Clearing pending first lets the next refill choose another passive peer.
        pending.remove(from);
        if (m.wasAccepted()) {
            addToActiveView(from);
        } else {
            // A refused request closes the connection opened for it, unless the peer meanwhile
            // became a neighbour, for example by joining.
            if (!activeView.contains(from))
                closeConnection(from);
            addToPassiveView(from);
        }
    }

    private void uponDisconnect(DisconnectMessage m, Host from, short sourceProto, int channelId) {
        // Disconnects from peers that are not neighbours are ignored.
        if (activeView.contains(from)) {
            removeFromActiveView(from);
            closeConnection(from);
            addToPassiveView(from);
            refillActiveView();
        }
    }

    private void uponShuffle(ShuffleMessage m, Host from, short sourceProto, int channelId) {
        // The next hop excludes the sender and the origin, so the walk never steps straight back.
        Host next = randomFrom(activeView, from, m.getOrigin());
        // The TTL is decremented on every hop, even when no next hop is found.
        if (m.decrementTTL() > 0 && next != null) {
            sendMessage(m, next);
        } else if (!m.getOrigin().equals(myself)) {
            // The reply has as many entries as the received sample and is taken from the passive
            // view before the merge; passing it as sent makes those entries the first to be
            // evicted.
            List<Host> reply = randomSample(passiveView, m.getSample().size());
            mergeIntoPassiveView(m.getSample(), reply);
            // The origin may not be a neighbour, so a connection is opened; it is closed after the
            // reply is sent unless the origin is active or pending.
            openConnection(m.getOrigin());
            sendMessage(new ShuffleReplyMessage(m.getSequenceNumber(), reply), m.getOrigin());
        }
    }

    private void uponShuffleReply(ShuffleReplyMessage m, Host from, short sourceProto, int channelId) {
        // The sample is null when the number is unknown or was already discarded, and the merge
        // then evicts only at random.
        List<Host> sent = pendingShuffles.remove(m.getSequenceNumber());
        mergeIntoPassiveView(m.getSample(), sent == null ? List.of() : sent);
    }

    /**
     * A Disconnect, a refused NeighborReply or a ShuffleReply may be the last message to a peer that
     * is not a neighbour: once it is sent, the connection is closed unless the peer is in the active
     * view or has a neighbour request pending.
     */
    private void uponLastMessageSent(ProtoMessage m, Host to, short destProto, int channelId) {
        if (!activeView.contains(to) && !pending.contains(to))
            closeConnection(to);
    }

    /* --------------------------------- Timers and requests ------------------------------- */

    private void uponShuffleTimer(ShuffleTimer t, long timerId) {
        // Refilling first lets a node with an empty active view still ask passive peers, even
        // though it then has no one to shuffle with.
        refillActiveView();
        Host dest = randomFrom(activeView);
        if (dest == null)
            return;
        List<Host> sample = new ArrayList<>();
        // Including myself lets the receiver learn this node as a passive peer.
        sample.add(myself);
        sample.addAll(randomSample(activeView, kActive));
        sample.addAll(randomSample(passiveView, kPassive));
        // Only the last few samples are kept for the replies.
        pendingShuffles.remove(shuffleSequenceNumber - 10);
        pendingShuffles.put(++shuffleSequenceNumber, sample);
        sendMessage(new ShuffleMessage(shuffleSequenceNumber, myself, arwl, sample), dest);
        logger.debug("Active view {} passive view {}", activeView, passiveView);
    }

    private void uponGetSampleRequest(GetNeighborsSampleRequest req, short protoID) {
        // The sample comes only from the active view and is smaller than requested when there are
        // fewer neighbours.
        sendReply(new GetNeighborsSampleReply(randomSample(activeView, req.getSampleSize())), protoID);
    }

    /* --------------------------------- TCPChannel Events ---------------------------- */

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host {} is down, cause: {}", h, event.getCause());
        // Only neighbours matter; a dropped connection to any other peer leaves the views
        // unchanged.
        if (activeView.contains(h)) {
            removeFromActiveView(h);
            refillActiveView();
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
        // Reaching no contact while having no neighbour means the join failed, so this node stays
        // alone until someone contacts it.
        if (h.equals(contact) && activeView.isEmpty())
            logger.error("Could not reach the contact {}: {}", h, event.getCause());
        // A peer that cannot be reached is forgotten and another passive peer is tried.
        passiveView.remove(h);
        // Removing the peer from pending frees its slot, so refillActiveView can ask another
        // passive peer right away.
        pending.remove(h);
        if (activeView.contains(h))
            removeFromActiveView(h);
        refillActiveView();
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        logger.trace("Host (out) {} is up", event.getNode());
    }

    /**
     * Incoming connections do not change the views; membership follows only outbound connections.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
    }
}
