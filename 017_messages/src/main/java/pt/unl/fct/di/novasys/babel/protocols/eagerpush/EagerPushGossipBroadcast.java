/*
 * Runs gossip broadcast by handing every event to a GossipCore, which acts back through four Owner
 * callbacks for sending, opening, closing and notifying. The constructor builds the core from the
 * properties, creates the TCP channel from channelName-prefixed settings, and wires gossip
 * messages, connection losses, requests and neighbour notifications to core methods. The fanout
 * lives only in the core and is fixed after construction.
 */
package pt.unl.fct.di.novasys.babel.protocols.eagerpush;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.protocols.eagerpush.messages.GossipMessage;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Eager push gossip broadcast over its own TCP channel: a BroadcastRequest is delivered once on
 * every node (BroadcastDelivery and IdentifiableMessageNotification), pushed to
 * EagerPushGossipBroadcast.Fanout random neighbours at each hop. It also resends messages on
 * MissingIdentifiableMessageNotification requests.
 */
public class EagerPushGossipBroadcast extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(EagerPushGossipBroadcast.class);

    public static final short PROTOCOL_ID = 1600;
    public static final String PROTOCOL_NAME = "EagerPushGossipBroadcast";

    /**
     * All dissemination state lives here; this class keeps no copy of the fanout.
     */
    private final GossipCore core;
    private final int channelId;

    /**
     * @param channelName prefix of optional channel settings: a property channelName.key is passed to
     *                    the TCP channel as key
     * @param myself      address and port the gossip channel binds to
     */
    public EagerPushGossipBroadcast(String channelName, Properties props, Host myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        // Each callback maps one core action onto the matching Babel call, so all traffic uses
        // this protocol's default channel.
        this.core = new GossipCore(PROTOCOL_NAME, PROTOCOL_ID, props, myself, new GossipCore.Owner() {
            public void send(ProtoMessage msg, Host to) { sendMessage(msg, to); }
            public void open(Host h) { openConnection(h); }
            public void close(Host h) { closeConnection(h); }
            public void trigger(ProtoNotification n) { triggerNotification(n); }
        });

        // channelProperties builds the channel settings from the channelName-prefixed properties
        // and the host to bind.
        channelId = createChannel("TCPChannel", GossipCore.channelProperties(channelName, props, myself));
        // Needed before any event arrives, because the callbacks send and connect without naming a
        // channel.
        setDefaultChannel(channelId);

        registerMessageSerializer(channelId, GossipMessage.MSG_CODE, GossipMessage.serializer);
        // One lambda handles received GossipMessages with their sender, and the other reports each
        // completed send to the core.
        registerMessageHandler(channelId, GossipMessage.MSG_CODE,
                (GossipMessage m, Host from, short sourceProto, int cId) -> core.uponGossipMessage(m, from),
                (GossipMessage m, Host to, short destProto, int cId) -> core.uponMessageSent(to));
        // Dropped and failed outgoing connections both reach uponConnectionLost with the node and
        // the cause.
        registerChannelEventHandler(channelId, OutConnectionDown.EVENT_ID,
                (OutConnectionDown e, int cId) -> core.uponConnectionLost(e.getNode(), e.getCause()));
        registerChannelEventHandler(channelId, OutConnectionFailed.EVENT_ID,
                (OutConnectionFailed<?> e, int cId) -> core.uponConnectionLost(e.getNode(), e.getCause()));

        // Broadcast requests, resend requests and neighbour notifications are bound straight to
        // core methods.
        registerRequestHandler((short) 501, core::uponBroadcastRequest);
        registerRequestHandler((short) 503, core::uponMissingMessage);
        subscribeNotification((short) 401, core::uponNeighborUp);
        subscribeNotification((short) 402, core::uponNeighborDown);
    }

    @Override
    public void init(Properties props) {
        // Logs the fanout the core parsed from the properties.
        logger.debug("{} pushing to {} neighbours", PROTOCOL_NAME, core.getFanout());
    }
}
