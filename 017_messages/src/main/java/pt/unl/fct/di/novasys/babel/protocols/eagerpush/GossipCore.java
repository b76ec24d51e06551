package pt.unl.fct.di.novasys.babel.protocols.eagerpush;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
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

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.IdentifiableMessageNotification;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.MissingIdentifiableMessageNotification;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.messages.GossipMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.secure.IdentityStore;
import pt.unl.fct.di.novasys.babel.protocols.secure.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Eager push gossip shared by EagerPushGossipBroadcast and AdaptiveEagerPushGossipBroadcast. A
 * broadcast is signed with this node's identity, delivered locally and pushed to fanout random
 * neighbours; every node delivers a message once (by its id) and pushes it on to fanout neighbours
 * other than the one it came from. Neighbours are the membership's NeighborUp peers at this
 * protocol's own port.
 */
class GossipCore {

    private static final Logger logger = LogManager.getLogger(GossipCore.class);

    /** The calls of the owning protocol that the core needs. */
    interface Owner {
        void send(ProtoMessage msg, Host to);

        void open(Host h);

        void close(Host h);

        void trigger(ProtoNotification n);
    }

    static final String PAR_FANOUT = ".Fanout";
    static final String DEFAULT_FANOUT = "4";
    static final String PAR_MESSAGE_TTL = ".MessageTTL";
    static final String DEFAULT_MESSAGE_TTL = "300000";

    private final short protoId;
    private final Host myself;
    private final Peer identity;
    private final Owner owner;
    private final long messageTTL;
    private int fanout;

    private final Set<Host> neighbors;
    /** Ids of the messages delivered, in delivery order, with their delivery time. */
    private final Map<UUID, Long> delivered;
    private final Random rnd;

    GossipCore(String protoName, short protoId, Properties props, Host myself, Owner owner) {
        this.protoId = protoId;
        this.myself = myself;
        this.owner = owner;
        this.fanout = Integer.parseInt(props.getProperty(protoName + PAR_FANOUT, DEFAULT_FANOUT));
        this.messageTTL = Long.parseLong(props.getProperty(protoName + PAR_MESSAGE_TTL, DEFAULT_MESSAGE_TTL));
        try {
            // Each node signs its broadcasts with an identity of its own.
            this.identity = new Peer(IdentityStore.newIdentity(), myself);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot create the node identity", e);
        }
        this.neighbors = new HashSet<>();
        this.delivered = new LinkedHashMap<>();
        this.rnd = new Random();
    }

    /**
     * The gossip channel binds myself; a property channelName.key is passed to the channel as key.
     */
    static Properties channelProperties(String channelName, Properties props, Host myself) {
        Properties channelProps = new Properties();
        String prefix = channelName + ".";
        for (String key : props.stringPropertyNames())
            if (key.startsWith(prefix))
                channelProps.setProperty(key.substring(prefix.length()), props.getProperty(key));
        channelProps.setProperty("address", myself.getAddress().getHostAddress());
        channelProps.setProperty("port", "" + myself.getPort());
        return channelProps;
    }

    int getFanout() {
        return fanout;
    }

    void setFanout(int fanout) {
        this.fanout = fanout;
    }

    /* --------------------------------- Broadcast ------------------------------------- */

    void uponBroadcastRequest(BroadcastRequest req, short sourceProto) {
        GossipMessage m;
        try {
            Peer origin = req.getSender() == null ? identity : new Peer(identity.getIdentity(), req.getSender());
            m = new GossipMessage(req.getTimestamp(), origin, req.getPayload(), req.getSourceProto());
        } catch (Exception e) {
            logger.error("Could not sign the broadcast of {}: {}", sourceProto, e.getMessage());
            return;
        }
        deliver(m);
        forward(m, null);
    }

    void uponGossipMessage(GossipMessage m, Host from) {
        cleanUp();
        if (delivered.containsKey(m.getMID())) {
            logger.trace("Duplicate {} from {}", m.getMID(), from);
            return;
        }
        try {
            if (!m.verify()) {
                logger.warn("Dropped {} from {}: bad signature", m.getMID(), from);
                return;
            }
        } catch (GeneralSecurityException e) {
            logger.warn("Dropped {} from {}: {}", m.getMID(), from, e.getMessage());
            return;
        }
        deliver(m);
        m.incrementHopCount();
        forward(m, from);
    }

    private void deliver(GossipMessage m) {
        delivered.put(m.getMID(), System.currentTimeMillis());
        owner.trigger(m.generateDeliveryNotification(protoId));
        owner.trigger(new IdentifiableMessageNotification(m));
    }

    private void forward(GossipMessage m, Host from) {
        List<Host> candidates = new ArrayList<>(neighbors);
        candidates.remove(from);
        int targets = Math.min(fanout, candidates.size());
        for (int i = 0; i < targets; i++)
            owner.send(m, candidates.remove(rnd.nextInt(candidates.size())));
        logger.debug("Pushed {} (hop {}) to {} neighbours", m.getMID(), m.getHopCount(), targets);
    }

    /** Forgets the ids delivered longer than the TTL ago, oldest first. */
    private void cleanUp() {
        long limit = System.currentTimeMillis() - messageTTL;
        Iterator<Map.Entry<UUID, Long>> it = delivered.entrySet().iterator();
        while (it.hasNext() && it.next().getValue() < limit)
            it.remove();
    }

    /**
     * Resends a message a peer lacks (found by anti-entropy) to that peer's gossip port.
     */
    void uponMissingMessage(MissingIdentifiableMessageNotification req, short sourceProto) {
        if (!(req.getMessage() instanceof GossipMessage m)) {
            logger.warn("Cannot resend {} from {}: not a gossip message", req.getMessage(), sourceProto);
            return;
        }
        Host dest = new Host(req.getDestination().getAddress(), myself.getPort());
        owner.open(dest);
        owner.send(m.clone(), dest);
        logger.debug("Resent {} to {}", m.getMID(), dest);
    }

    /** A connection opened only to resend a message to a peer that is not a neighbour is closed once it is sent. */
    void uponMessageSent(Host to) {
        if (!neighbors.contains(to))
            owner.close(to);
    }

    /* --------------------------------- Neighbours ------------------------------------- */

    void uponNeighborUp(NeighborUp up, short sourceProto) {
        // Peers are assumed to run this protocol on the same port as this node.
        Host h = new Host(up.getPeer().getAddress(), myself.getPort());
        if (!h.equals(myself) && neighbors.add(h))
            owner.open(h);
    }

    void uponNeighborDown(NeighborDown down, short sourceProto) {
        Host h = new Host(down.getPeer().getAddress(), myself.getPort());
        if (neighbors.remove(h))
            owner.close(h);
    }

    /** A connection to a neighbour that drops or fails is opened again while it is a neighbour. */
    void uponConnectionLost(Host h, Throwable cause) {
        logger.trace("Connection to {} lost: {}", h, cause);
        if (neighbors.contains(h))
            owner.open(h);
    }
}
