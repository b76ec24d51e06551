/*
 * Hands all gossip logic to a GossipCore and connects it to Babel through four Owner callbacks for
 * sending, opening, closing and notifying. The constructor creates the TCP channel, routes gossip
 * messages, connection losses, requests and neighbour notifications to core methods, and makes the
 * same channel carry reconfiguration. The @Adaptive fanout field mirrors the core's fanout, and
 * setFanout updates both so the reported and the used values agree.
 */
package pt.unl.fct.di.novasys.babel.protocols.eagerpush;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.adaptive.AdaptiveProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.annotations.Adaptive;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.messages.GossipMessage;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * The eager push gossip broadcast of EagerPushGossipBroadcast as an adaptive protocol: its fanout
 * (AdaptiveEagerPushGossipBroadcast.Fanout) can be changed at run time with a Reconfigure request
 * or a ReconfigureMessage received on the gossip channel, and is reported to
 * GetAdaptiveFieldsRequest.
 */
public class AdaptiveEagerPushGossipBroadcast extends AdaptiveProtocol {

    private static final Logger logger = LogManager.getLogger(AdaptiveEagerPushGossipBroadcast.class);

    public static final short PROTOCOL_ID = 1601;
    public static final String PROTOCOL_NAME = "AdaptiveEagerPushGossipBroadcast";

    /**
     * Holds the dissemination state, built from the same properties; this class only forwards
     * events to it.
     */
    private final GossipCore core;
    private final int channelId;

    /**
     * Starts at the core's value; after that only setFanout changes it, together with the core.
     */
    @Adaptive
    private int fanout;

    /**
     * @param channelName prefix of optional channel settings: a property channelName.key is passed to
     *                    the TCP channel as key
     * @param myself      address and port the gossip channel binds to
     */
    public AdaptiveEagerPushGossipBroadcast(String channelName, Properties props, Host myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        // The core never calls Babel itself: every send, connection change and notification goes
        // through these callbacks, which use this protocol's default channel.
        this.core = new GossipCore(PROTOCOL_NAME, PROTOCOL_ID, props, myself, new GossipCore.Owner() {
            public void send(ProtoMessage msg, Host to) { sendMessage(msg, to); }
            public void open(Host h) { openConnection(h); }
            public void close(Host h) { closeConnection(h); }
            public void trigger(ProtoNotification n) { triggerNotification(n); }
        });
        // Read after the core has parsed the properties, so the adaptive field starts at the
        // configured fanout.
        this.fanout = core.getFanout();

        // channelProperties builds the channel settings from the channelName-prefixed properties
        // and the given host.
        channelId = createChannel("TCPChannel", GossipCore.channelProperties(channelName, props, myself));
        // Set before any handler can run, so the callbacks' sendMessage and openConnection calls
        // target this channel.
        setDefaultChannel(channelId);
        // Reconfiguration messages therefore arrive on the gossip channel rather than on a
        // separate one.
        setReconfigurationChannel(channelId);

        registerMessageSerializer(channelId, GossipMessage.MSG_CODE, GossipMessage.serializer);
        // The second lambda runs after a GossipMessage has gone out, and tells the core which host
        // it reached.
        registerMessageHandler(channelId, GossipMessage.MSG_CODE,
                (GossipMessage m, Host from, short sourceProto, int cId) -> core.uponGossipMessage(m, from),
                (GossipMessage m, Host to, short destProto, int cId) -> core.uponMessageSent(to));
        // Dropped and failed connections both end in one core handler, which receives the node and
        // the cause.
        registerChannelEventHandler(channelId, OutConnectionDown.EVENT_ID,
                (OutConnectionDown e, int cId) -> core.uponConnectionLost(e.getNode(), e.getCause()));
        registerChannelEventHandler(channelId, OutConnectionFailed.EVENT_ID,
                (OutConnectionFailed<?> e, int cId) -> core.uponConnectionLost(e.getNode(), e.getCause()));

        // Requests and neighbour notifications are bound straight to core methods, with no
        // handling in this class.
        registerRequestHandler((short) 501, core::uponBroadcastRequest);
        registerRequestHandler((short) 503, core::uponMissingMessage);
        subscribeNotification((short) 401, core::uponNeighborUp);
        subscribeNotification((short) 402, core::uponNeighborDown);
    }

    @Override
    public void init(Properties props) {
        logger.debug("{} pushing to {} neighbours", PROTOCOL_NAME, fanout);
    }

    /**
     * Takes an Integer, so a null argument throws NullPointerException when it is unboxed into the
     * field, before the core is touched.
     */
    public void setFanout(Integer fanout) {
        this.fanout = fanout;
        core.setFanout(fanout);
        logger.info("Fanout set to {}", fanout);
    }
}
