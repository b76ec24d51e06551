/*
 * Keeps a global membership view by gossiping versioned liveness announcements through a separate
 * broadcast protocol, whose id comes from configuration. Two maps keyed by peer id hold the view:
 * membership holds peers believed alive and starts with this node, while tombstones holds
 * suspected peers, and version numbers decide which announcement wins. The status goes from STOP
 * to INITIALIZING on the first neighbour-up notification from another protocol, then to RUNNING
 * once the initialize timer broadcasts this node's first ALIVE and starts the periodic keep-alive.
 * Incoming broadcasts are decoded as ControlInformation and move peers between the maps, raising
 * NeighborUp or NeighborDown, and sample requests are answered from membership.
 */
package pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview.pseudoMessage.ControlInformation;
import pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview.timers.InitializeTimer;
import pt.unl.fct.di.novalincs.babel.protocols.epidemicglobalview.timers.KeepAliveTimer;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.VersionedPeer;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleReply;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleRequest;
import pt.unl.fct.di.novasys.network.data.Host;

public class EpidemicGlobalView extends GenericProtocol{

    private enum Status {
        STOP,
        INITIALIZING,
        RUNNING
    }

    private static final Logger logger = LogManager.getLogger(EpidemicGlobalView.class);

    //Protocol information, to register in babel
    public static final short PROTOCOL_ID = 450;
    public final static String PROTOCOL_NAME = "EpidemicGlobalView";

    private static final int MAX_BACKOFF = 60 * 1000;

    //My own address/port
    protected int channelId;
    protected final VersionedPeer myself;
    protected final Random rnd;

    private Status status;

    /**
     * Milliseconds between the first neighbour-up and the first ALIVE broadcast, 30000 unless
     * configured.
     */
    private long initializeDelay;

    /**
     * Has no default, so a missing EpidemicGlobalView.BroadcastProtocolID property makes
     * Short.parseShort throw and the constructor fail.
     */
    private final short broadcastProtocolID;

    private final long keepAlivePeriod;
    /**
     * Set only once the initialize timer has fired, so it may be cancelled only in RUNNING.
     */
    private long keepAliveTimerID;

    /**
     * A peer id is expected in at most one of these two maps: each branch that adds it to one map
     * removes it from the other, or first checks that it is absent there.
     */
    private final HashMap<UUID, VersionedPeer> membership;
    private final HashMap<UUID, VersionedPeer> tombstones;

    public EpidemicGlobalView(String channelName, Properties properties, Host h) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        myself = VersionedPeer.fromHost(h);
        rnd = new Random();
        status = EpidemicGlobalView.Status.STOP;

        initializeDelay = Long.parseLong(properties.getProperty("EpidemicGlobalView.InitializeDelay", "30000"));

        this.broadcastProtocolID = Short.parseShort(properties.getProperty("EpidemicGlobalView.BroadcastProtocolID"));
        this.keepAlivePeriod = Long.parseLong(properties.getProperty("EpidemicGlobalView.KeepAlivePeriod", "1800000")); //30m
        this.membership = new HashMap<>();
        // Seeds the view with this node, so sample replies can include it and its own SUSPECT
        // refutation finds it here.
        this.membership.put(this.myself.getPeerID(), this.myself);
        this.tombstones = new HashMap<>();

        registerRequestHandler((short) 401, this::uponGetSampleRequest);
        subscribeNotification((short) 401, this::uponNeighborUpNotification);
        subscribeNotification((short) 501, this::uponBroadcastDelivery);
        registerTimerHandler((short) 451, this::uponInitializeTimer);
        registerTimerHandler((short) 452, this::uponKeepAliveTimer);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {

    }

    private void uponGetSampleRequest(GetNeighborsSampleRequest req, short protoID) {
        // A request for at least the whole view gets every member, this node included.
        if (req.getSampleSize() >= membership.size()) {
            sendReply(new GetNeighborsSampleReply(membership.values()), protoID);
            return;
        }

        Random r = new SecureRandom();
        Set<Host> candidates = new HashSet<>(membership.values());
        // Removes random members one at a time until exactly the requested number is left; with 5
        // members and a sample size of 3, two are dropped.
        while (candidates.size() > req.getSampleSize()) {
            candidates.remove(candidates.toArray()[r.nextInt(candidates.size())]);
        }
        sendReply(new GetNeighborsSampleReply(candidates), protoID);
    }

    private void uponNeighborUpNotification(NeighborUp up, short protoID) {
        // Notifications this protocol raised itself must not start initialization.
        if (protoID == PROTOCOL_ID) { return; } //ignore loopback messages
        // Only the first external notification arms the initialize timer, and later ones find
        // INITIALIZING or RUNNING and do nothing.
        if (status == Status.STOP) {
            setupTimer(new InitializeTimer(), this.initializeDelay);
            status = Status.INITIALIZING;
        }
    }

    private void uponBroadcastDelivery(BroadcastDelivery msg, short protoID) {
        ControlInformation info = null;
        try {
            info = ControlInformation.fromByteArray(msg.getPayload());
        } catch (IOException e) {
            logger.error("Received a broadcast message from " + msg.getSender() + " that could not be parsed into a ControlInformation instance.");
            e.printStackTrace();
            return;
        }

        switch (info.getOp()) {
            case ALIVE:
                // An ALIVE about this node needs no change to the view.
                if (myself.equals(info.getPeer())) { //ignore loopback messages
                    logger.info("received information about myseld being alive (current version: " + this.myself.getVersion() + " announcement version: " + info.getPeer().getVersion() + ")");
                    return;
                }

                if (membership.containsKey(info.getPeer().getPeerID())) {
                    VersionedPeer prevPeerID = membership.get(info.getPeer().getPeerID());
                    // A known live peer only has its version raised, for example from 3 to 5, and
                    // an older announcement is ignored without a notification.
                    if (prevPeerID.getVersion() < info.getPeer().getVersion()) {
                        prevPeerID.setVersion(info.getPeer().getVersion());
                    }
                    return;
                }

                if (tombstones.containsKey(info.getPeer().getPeerID())) {
                    VersionedPeer prevPeerID = tombstones.get(info.getPeer().getPeerID());
                    // A tombstoned peer comes back only with a strictly newer version: with a
                    // tombstone at 3, ALIVE 4 revives it and ALIVE 3 is ignored.
                    if (prevPeerID.getVersion() < info.getPeer().getVersion()) {
                        tombstones.remove(prevPeerID.getPeerID());
                        membership.put(info.getPeer().getPeerID(), info.getPeer());
                        logger.info("Peer is no longer suspected: " + info.getPeer() + " (tombstone: " + prevPeerID + ")");
                        // Listeners get a clone rather than the instance stored in the map.
                        triggerNotification(new NeighborUp(info.getPeer().clone()));
                    }
                    return;
                }

                // An unknown peer goes straight into membership.
                logger.info("New peer discovered: " + info.getPeer());
                membership.put(info.getPeer().getPeerID(), info.getPeer());
                triggerNotification(new NeighborUp(info.getPeer().clone()));
                break;
            case SUSPECT:
                // A suspicion about this node at or above its current version is refuted by
                // raising the version from the announced one and broadcasting a fresh ALIVE.
                if (myself.equals(info.getPeer())) { //refute suspicion about myself with a newer version
                    logger.info("received information about myseld being suspected (current version: " + this.myself.getVersion() + " announcement version: " + info.getPeer().getVersion() + ")");
                    if (info.getPeer().getVersion() >= this.myself.getVersion()) {
                        myself.incrementVersion(info.getPeer().getVersion());
                        BroadcastRequest req = new BroadcastRequest(myself, ControlInformation.createAliveAnnouncement(myself).toByteArray(), PROTOCOL_ID);
                        sendRequest(req, broadcastProtocolID);
                        // Restarting the keep-alive period avoids another increment soon after the
                        // refutation, and before RUNNING no keep-alive timer exists to cancel.
                        if (status == Status.RUNNING) {
                            cancelTimer(keepAliveTimerID);
                            keepAliveTimerID = setupTimer(new KeepAliveTimer(), keepAlivePeriod);
                        }
                    }
                }

                // si já conheço info.peer -> compare versões info.peer version >= membership version
                //                  version maior -> mudar versão de info.peer e mover para tombstone list
                // si não conheço info.peer -> colocar a informação diretamente na tombstone list

                if (membership.containsKey(info.getPeer().getPeerID())) {
                    //TODO ignorar peers que não têm o atributo version?
                    VersionedPeer prevPeerID = membership.get(info.getPeer().getPeerID());
                    // Ties go to the suspicion: a member stored at version 5 is tombstoned by
                    // SUSPECT 5 but kept on SUSPECT 4. After a refutation this node's own entry
                    // has a higher version than the suspicion, so it stays a member.
                    if (info.getPeer().getVersion() >= prevPeerID.getVersion()) {
                        membership.remove(prevPeerID.getPeerID());
                        tombstones.put(info.getPeer().getPeerID(), info.getPeer());
                        triggerNotification(new NeighborDown(info.getPeer().clone()));
                    }
                    return;
                }

                if (tombstones.containsKey(info.getPeer().getPeerID())) {
                    VersionedPeer prevPeerID = tombstones.get(info.getPeer().getPeerID());
                    // A repeated suspicion only raises the tombstone's version, which a later
                    // ALIVE must then exceed to revive the peer.
                    if (prevPeerID.getVersion() < info.getPeer().getVersion()) {
                        prevPeerID.setVersion(info.getPeer().getVersion());
                    }
                    return;
                }

                // An unknown suspected peer is recorded as a tombstone only, with no notification.
                logger.info("New peer discovered (but he is dead\u00a0:)): " + info.getPeer());
                tombstones.put(info.getPeer().getPeerID(), info.getPeer());
                break;
            default:
                logger.warn("Received control information from " + msg.getSender() + " that has an unknown operation code.");
        }
    }

    /**
     * Sends the first ALIVE and starts the keep-alive cycle, which is what moves the status to
     * RUNNING.
     */
    private void uponInitializeTimer(InitializeTimer t, long delay) {
        BroadcastRequest req = new BroadcastRequest(myself, ControlInformation.createAliveAnnouncement(myself).toByteArray(), PROTOCOL_ID);
        sendRequest(req, broadcastProtocolID);
        keepAliveTimerID = setupTimer(new KeepAliveTimer(), keepAlivePeriod);
        status = Status.RUNNING;
    }

    private void uponKeepAliveTimer(KeepAliveTimer t, long delay) {
        // Each keep-alive raises this node's version so that its ALIVE can outrank older
        // suspicions and revive a tombstone held by other nodes.
        myself.incrementVersion();
        BroadcastRequest req = new BroadcastRequest(myself, ControlInformation.createAliveAnnouncement(myself).toByteArray(), PROTOCOL_ID);
        sendRequest(req, broadcastProtocolID);
        // The timer is one-shot and is rescheduled on every firing, and its id is kept so a
        // refutation can cancel it.
        keepAliveTimerID = setupTimer(new KeepAliveTimer(), keepAlivePeriod);
    }

}
