/*
 * Spreads messages by push gossip over the neighbor set that membership notifications keep up to
 * date. A local DisseminationRequest and a first-seen GossipMessage both go through forward. Once
 * the shared channel is registered, forward sends to a random subset of at most fanout neighbors.
 * The received id set is what stops a message from being delivered or forwarded twice.
 * ChannelAvailable has to arrive before any forward; until it does, a message is only logged as
 * not sent.
 */
package pt.unl.fct.di.novasys.protocols.dissemination;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.protocols.dissemination.messages.GossipMessage;
import pt.unl.fct.di.novasys.protocols.dissemination.notifications.DeliverNotification;
import pt.unl.fct.di.novasys.protocols.dissemination.requests.DisseminationRequest;
import pt.unl.fct.di.novasys.protocols.membership.notifications.ChannelAvailable;
import pt.unl.fct.di.novasys.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.utils.HostSetUtils;

/**
 * Epidemic broadcast over the neighbors the membership reports. A requested message is pushed to
 * fanout random neighbors; a node seeing a message for the first time delivers it
 * (DeliverNotification) and pushes it on to fanout neighbors other than the one it came from.
 * Messages already seen are dropped. It shares the channel the membership announces.
 */
public class EpidemicDissemination extends GenericProtocol {

    public static final short PROTOCOL_ID = 200;
    public static final String PROTOCOL_NAME = "EpidemicDissemination";

    private static final Logger LOGGER = LogManager.getLogger(EpidemicDissemination.class.getName());

    private static final String FANOUT_PROP = "fanout";
    private static final String FANOUT_DEFAULT = "4";

    private final Host myself;
    /**
     * Parsed from the fanout property with 4 as default; a non-numeric value makes the constructor
     * throw NumberFormatException.
     */
    private final int fanout;

    /**
     * Changed only by NeighborUp and NeighborDown notifications; it starts empty, so nothing is
     * sent before the first NeighborUp.
     */
    private final Set<Host> neighbors;
    /**
     * Ids of every message this node has originated or accepted; Set.add returning false is the
     * duplicate test, and entries are never removed.
     */
    private final Set<UUID> received;

    /**
     * Set only after the gossip handler is registered on the shared channel; forward checks it
     * before sending anything.
     */
    private boolean channelReady;

    public EpidemicDissemination(Properties props, Host myself) throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.myself = myself;
        this.fanout = Integer.parseInt(props.getProperty(FANOUT_PROP, FANOUT_DEFAULT));
        this.neighbors = new HashSet<>();
        this.received = new HashSet<>();

        registerRequestHandler(DisseminationRequest.REQUEST_ID, this::uponDisseminationRequest);

        subscribeNotification(ChannelAvailable.NOTIFICATION_ID, this::uponChannelAvailable);
        subscribeNotification(NeighborUp.NOTIFICATION_ID, this::uponNeighborUp);
        subscribeNotification(NeighborDown.NOTIFICATION_ID, this::uponNeighborDown);
    }

    @Override
    public void init(Properties props) {
    }

    private void uponChannelAvailable(ChannelAvailable notification, short sourceProto) {
        int channelId = notification.getChannelId();
        // Serializer and handler go on the membership's channel rather than a new one, so both
        // protocols use the same connections.
        registerSharedChannel(channelId);
        registerMessageSerializer(channelId, GossipMessage.MSG_ID, GossipMessage.serializer);
        try {
            registerMessageHandler(channelId, GossipMessage.MSG_ID, this::uponGossipMessage);
            channelReady = true;
        } catch (HandlerRegistrationException e) {
            LOGGER.error("Error registering message handler: {}", e.getMessage());
        }
    }

    private void uponNeighborUp(NeighborUp notification, short sourceProto) {
        neighbors.addAll(notification.getNeighbors());
    }

    private void uponNeighborDown(NeighborDown notification, short sourceProto) {
        neighbors.removeAll(notification.getNeighbors());
    }

    private void uponDisseminationRequest(DisseminationRequest request, short sourceProto) {
        // The id is recorded before sending, so copies gossiped back to this node are dropped by
        // uponGossipMessage; the originator itself gets no DeliverNotification.
        received.add(request.getMsgId());
        forward(new GossipMessage(request.getMsgId(), request.getSender(), request.getMsg()), null);
    }

    private void uponGossipMessage(GossipMessage msg, Host from, short sourceProto, int channelId) {
        // add returns false for a known id, so a second copy of the same message stops here
        // without delivery or forward.
        if (!received.add(msg.getMsgId()))
            return;
        triggerNotification(new DeliverNotification(msg.getMsgId(), msg.getSender(), msg.getMsg()));
        forward(msg, from);
    }

    private void forward(GossipMessage msg, Host from) {
        if (!channelReady) {
            LOGGER.warn("No channel yet, {} not sent", msg.getMsgId());
            return;
        }
        // from is the peer the message arrived from, or null for a local request, and is passed
        // with the neighbor set and fanout. Each chosen host equal to the original sender is then
        // skipped, so fewer than fanout copies can go out; e.g. with fanout 4 and the sender among
        // the picks, 3 are sent.
        for (Host h : HostSetUtils.getRandomSubset(neighbors, fanout, from)) {
            if (!h.equals(msg.getSender()))
                sendMessage(msg, h);
        }
    }
}
