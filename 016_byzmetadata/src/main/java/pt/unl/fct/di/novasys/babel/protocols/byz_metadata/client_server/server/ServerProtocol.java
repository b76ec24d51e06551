/*
 * Runs a Babel server protocol that serves clients per topic and links them with the group
 * membership and metadata protocols. A subscription creates empty per-topic client and
 * group-neighbor sets, which later handlers fill and test for membership. A propagate request fans
 * a message out to both sets, minus the listed exceptions. Connect and disconnect messages are
 * checked for destination, origin and signature, then deduplicated by UUID before they change
 * client sets. A periodic timer sends sync requests carrying the recorded heads to a sampled
 * global neighbor, and sync results feed heads back and count new-message reports that lead to
 * eclipse signals.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.server;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crypto.Peer;
import pt.unl.fct.di.novasys.babel.crypto.PeerCryptoProfile;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.ipc.PropagateRequest;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.messages.ConnectMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.messages.ConnectReplyMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.messages.DisconnectMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.messages.ServerListReplyMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.messages.ServerListRequestMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.server.timers.AntiEntropyTimer;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.SyncRequest;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.SyncResult;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.notifications.GroupNeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.notifications.GroupNeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.GetTopicPeersSampleReply;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.GetTopicPeersSampleRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.SignalEclipseRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.SubscriptionRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.UnsubscriptionRequest;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.network.data.Host;

public class ServerProtocol extends GenericProtocol {
    public static final short PROTOCOL_ID = 350;
    public static final String PROTOCOL_NAME = "Server";

    private static final Logger logger = LogManager.getLogger(ServerProtocol.class);

    // Dependencies
    private final short groupMembershipProtocol;
    /**
     * Membership protocol ids, compared with the source of neighbor notifications so that events
     * from other protocols are ignored.
     */
    private final short globalMembershipProtocol;
    /**
     * Receives every SyncRequest this protocol issues.
     */
    private final short metadataProtocol;

    // Crypto
    private final PeerCryptoProfile profile;

    // State
    private final Map<String, Set<Host>> clientConnections = new HashMap<>();
    /**
     * Topic to group neighbors, present only while subscribed; clientConnections above maps topic
     * to connected clients and is created and removed together with this map.
     */
    private final Map<String, Set<Host>> groupConnections = new HashMap<>();
    /**
     * Neighbors of the global overlay, kept from NeighborUp and NeighborDown; this is the pool
     * that anti-entropy targets are drawn from.
     */
    private final Set<Host> globalNeighbors = new HashSet<>();
    /**
     * Clients waiting for a server list, in request order; each GetTopicPeersSampleReply is paired
     * with the head of this queue, so replies must come back in the order the requests were sent.
     */
    private final Queue<Host> pendingServerRequests = new LinkedList<>();

    // Anti-entropy
    private final AntiEntropy antiEntropyProtocol;
    private final long antiEntropyPeriod;

    /**
     * Count of sync results that report new messages for a topic at which a SignalEclipseRequest
     * is sent. With the default 4, the fourth report and every later one signal until the count is
     * reset.
     */
    private final int signalThreshold;
    /**
     * Per-topic report count, cleared when the topic's group neighbors change or the topic is
     * unsubscribed.
     */
    private final Map<String, Integer> signaledTopics = new HashMap<>();


    // Already processed message ids
    private final Set<UUID> seen = new HashSet<>();

    /**
     * Reads its settings with defaults of a 2000 ms period, 10 heads per topic, 5 hosts per head
     * and a threshold of 4, then registers handlers that need no channel. Message and channel
     * handlers wait for the channel notification.
     */
    public ServerProtocol(Properties properties, PeerCryptoProfile profile, short groupMembershipProtocol,
        short globalMembershipProtocol, short metadataProtocol) throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.profile = profile;
        this.groupMembershipProtocol = groupMembershipProtocol;
        this.globalMembershipProtocol = globalMembershipProtocol;
        this.metadataProtocol = metadataProtocol;

        // Anti-entropy
        this.antiEntropyPeriod = Long.parseLong(properties.getProperty("ByzMetadata.Server.AntiEntropy.Period", "2000"));
        int maxHeadsPerTopic = Integer.parseInt(properties.getProperty("ByzMetadata.Server.AntiEntropy.MaxHeadsPerTopic",
                "10"));
        int maxHostsPerHead = Integer.parseInt(properties.getProperty("ByzMetadata.Server.AntiEntropy.MaxHostsPerHead",
                "5"));

        this.signalThreshold = Integer.parseInt(properties.getProperty("ByzMetadata.Server.SignalThreshold", "4"));

        this.antiEntropyProtocol = new AntiEntropy(maxHeadsPerTopic, maxHostsPerHead);

        // Notifications
        subscribeNotification((short) 1, this::uponChannelAvailableNotification);
        // Neighbor notifications are accepted from any protocol, so each handler filters by the id
        // of its source protocol.
        subscribeNotification((short) 401, this::uponGlobalNeighborUp);
        subscribeNotification((short) 402, this::uponGlobalNeighborDown);
        subscribeNotification((short) 201, this::uponGroupNeighborUp);
        subscribeNotification((short) 202, this::uponGroupNeighborDown);
        subscribeNotification((short) 551, this::uponSyncResult);


        // Requests
        registerRequestHandler((short) 201, this::uponSubscriptionRequest);
        registerRequestHandler((short) 202, this::uponUnsubscriptionRequest);
        registerRequestHandler((short) 351, this::uponPropagateRequest);

        // Replies
        registerReplyHandler((short) 204, this::uponGetTopicPeersSampleReply);

        // Timers
        registerTimerHandler((short) 351, this::uponAntiEntropyTimer);
    }


    /**
     * Does nothing; setup happens in the constructor and when a channel becomes available.
     */
    @Override
    public void init(Properties properties) {

    }

    /*** Notification Handlers ***/

    // Channel Handling
    private void uponChannelAvailableNotification(ChannelAvailableNotification event, short protoID) {
        // Shares the announced channel and registers this peer's listen data with the crypto
        // profile, which later signing and peer lookups rely on.
        int channelId = event.getChannelID();
        registerSharedChannel(channelId);
        profile.registerChannelPeer(channelId, event.getChannelListenData());

        /*--------------------- Register Message Serializers ---------------------- */
        registerMessageSerializer(channelId, (short) 353, ConnectMessage.serializer);
        registerMessageSerializer(channelId, (short) 354, ConnectReplyMessage.serializer);
        registerMessageSerializer(channelId, (short) 351, ServerListRequestMessage.serializer);
        registerMessageSerializer(channelId, (short) 352, ServerListReplyMessage.serializer);
        registerMessageSerializer(channelId, (short) 355, DisconnectMessage.serializer);

        /*--------------------- Register Message Handlers ---------------------- */
        try {
            // Only connect, server-list request and disconnect messages are handled here; the
            // reply types are registered for serialization because this side sends them.
            registerMessageHandler(channelId, (short) 353, this::uponConnectMessage);
            registerMessageHandler(channelId, (short) 351, this::uponServerListRequestMessage);
            registerMessageHandler(channelId, (short) 355, this::uponDisconnectMessage);

            /*--------------------- Register Channel Handlers ---------------------- */
            // Need to register to any channel event that can close a connection
            registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
            // Outgoing-down, outgoing-failed and incoming-down events all remove the host from
            // client sets.
            registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
            registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
        } catch (HandlerRegistrationException e){
            // A failure is only logged; execution continues and the anti-entropy timer below is
            // still scheduled, first firing after one period.
            logger.fatal("Failed to register handlers for channel {}: {}", channelId, e);
        }
        /*--------------------- Schedule Timers ---------------------- */
        setupPeriodicTimer(new AntiEntropyTimer(), this.antiEntropyPeriod, this.antiEntropyPeriod);
    }


    /*** Request Handlers ***/

    private void uponSubscriptionRequest(SubscriptionRequest request, short sourceProto) {
        // The same request goes on to group membership before local state changes.
        sendRequest(request, groupMembershipProtocol);

        // Prepare local structures
        groupConnections.putIfAbsent(request.getTopic(), new HashSet<>());
        // putIfAbsent keeps existing sets on a repeated subscription, so known neighbors and
        // clients survive it.
        clientConnections.putIfAbsent(request.getTopic(), new HashSet<>());

        // If we just joined or re-joined a topic invalidate all the head data we had about it
        antiEntropyProtocol.removeTopic(request.getTopic());
    }

    private void uponUnsubscriptionRequest(UnsubscriptionRequest request, short sourceProto) {
        sendRequest(request, groupMembershipProtocol);

        // Once the group entry is gone, later propagate requests and neighbor events for the topic
        // are treated as unsubscribed.
        groupConnections.remove(request.getTopic());
        Set<Host> topicClients = clientConnections.remove(request.getTopic());
        if (topicClients != null) {
            for (Host client : topicClients) {
                // Each client of the topic gets its own signed DisconnectMessage that names only
                // this topic.
                DisconnectMessage msg = new DisconnectMessage(
                        profile.getPeer(), client, Set.of(request.getTopic()));
                profile.signMessage(msg);
                sendMessage(msg, (short) 375, client);
                logger.info("DisconnectMessage: Sent to {} for topic {}", client, request.getTopic());
            }
            // Runs after the topic's set was removed from the map, so a connection is closed only
            // for clients attached to no remaining topic.
            closeUnusedConnections(topicClients);
        }

        signaledTopics.remove(request.getTopic());
    }

    private void uponPropagateRequest(PropagateRequest request, short sourceProto) {
        logger.trace("PropagateRequest: Received for topic {}", request.getTopic());

        // A missing group entry means the topic is not subscribed, and the message is dropped.
        Set<Host> groupNeighbors = groupConnections.get(request.getTopic());
        if (groupNeighbors == null) {
            logger.error("PropagateRequest: Received for unsubscribed topic {}", request.getTopic());
            return;
        }
        Set<Host> hosts = new HashSet<>(groupNeighbors);
        // Both maps gain and lose a topic together, so this lookup is paired with the check above.
        hosts.addAll(clientConnections.get(request.getTopic()));
        // Remove Exceptions
        hosts.removeIf(neighbor -> request.getExcept().contains(neighbor));
        for (Host host : hosts) {
            logger.trace("PropagateRequest: Sending {} msg to host {}", request.getMessage().getClass().getSimpleName(), host);
            // Sent under the requester's protocol id, so the peer delivers it to the matching
            // protocol.
            sendMessage(request.getMessage(), sourceProto, host);
        }
    }

    /*** Notification Handlers ***/

    private void uponGlobalNeighborUp(NeighborUp notification, short protoID) {
        // Only the configured global membership protocol updates globalNeighbors.
        if (protoID != globalMembershipProtocol) return;
        globalNeighbors.add(notification.getPeer());
        logger.info("NeighborUp: New global neighbor {}", notification.getPeer());
    }

    private void uponGlobalNeighborDown(NeighborDown notification, short protoID) {
        if (protoID != globalMembershipProtocol) return;
        globalNeighbors.remove(notification.getPeer());
    }

    private void uponGroupNeighborUp(GroupNeighborUp notification, short protoID) {
        // Only the configured group membership protocol updates group neighbors.
        if (protoID != groupMembershipProtocol) return;
        Set<Host> groupNeighbors = groupConnections.get(notification.getTopic());
        if (groupNeighbors == null) {
            logger.error("Received GroupNeighborUp for unsubscribed topic {}", notification.getTopic());
            return;
        }
        groupNeighbors.add(notification.getHost());
        // Every new group neighbor triggers a topic-scoped sync through the metadata protocol.
        sendRequest(new SyncRequest(notification.getHost(), notification.getTopic()), metadataProtocol);
        logger.info("GroupNeighborUp: New neighbor {}", notification.getHost());

        // A change in the neighbor set restarts the eclipse count for the topic.
        signaledTopics.remove(notification.getTopic());
    }

    private void uponGroupNeighborDown(GroupNeighborDown notification, short protoID) {
        if (protoID != groupMembershipProtocol) return;
        Set<Host> groupNeighbors = groupConnections.get(notification.getTopic());
        if (groupNeighbors == null) {
            logger.debug("Received GroupNeighborDown for unsubscribed topic {}", notification.getTopic());
            return;
        }
        groupNeighbors.remove(notification.getHost());

        signaledTopics.remove(notification.getTopic());
    }

    private void uponSyncResult(SyncResult notification, short protoID) {
        // Heads learned for other topics go into the anti-entropy record and are offered again on
        // later timer ticks.
        notification.getOtherTopicHeads().ifPresent(antiEntropyProtocol::addHeads);

        notification.getNewMsgsDiscoveredTopics().ifPresent(topics -> {
            for(String topic : topics){
                // Counts build up across results. With threshold 4 and no neighbor change, reports
                // 1 to 3 do nothing, and reports 4, 5 and onward each send a signal, because
                // signaling does not reset the count.
                int count = signaledTopics.getOrDefault(topic, 0) + 1;
                signaledTopics.put(topic, count);
                if(count >= signalThreshold)
                    sendRequest(new SignalEclipseRequest(topic), groupMembershipProtocol);
            }
        });
    }


    /*** Timer Handlers ***/

    private void uponAntiEntropyTimer(AntiEntropyTimer timer, long timerId) {
        // Targets are drawn from the global neighbors current at this tick.
        Set<Host> targets = antiEntropyProtocol.pickTargets(globalNeighbors);

        for(Host target : targets){
            // Each target gets a fresh snapshot of all recorded heads and their holders.
            sendRequest(new SyncRequest(target, antiEntropyProtocol.otherTopicHeadsAndHosts()), metadataProtocol);
        }
    }


    /*** Message Handlers ***/

    private void uponConnectMessage(ConnectMessage message, Host from, short sourceProto, int channel) {
        // Rejects a message unless it is addressed to this peer, its origin matches the sending
        // host and its signature verifies. The UUID check then drops repeats.
        if (invalidMessage(message, message.getOrigin(), from, message.getDestination())) return;
        if (!seen.add(message.getUuid()))
            return; // Duplicate

        logger.debug("ConnectMessage: Received from {} for topics {}", from, message.getTopics());

        Set<String> disconnectedTopics = new HashSet<>();
        // The client is added only to topics this server is subscribed to, and the others are
        // reported back. For example, when subscribed to A only, a connect for A and B adds the
        // client to A and replies with {B}.
        for (String topic : message.getTopics()) {
            Set<Host> topicClients = clientConnections.get(topic);
            if (topicClients != null)
                topicClients.add(from);
            else
                disconnectedTopics.add(topic);
        }

        // The reply carries the most significant bits of the request's UUID.
        ConnectReplyMessage reply = new ConnectReplyMessage(
                profile.getPeer(), disconnectedTopics, message.getUuid().getMostSignificantBits()
        );
        profile.signMessage(reply);
        // Opens a connection to the client before the reply is sent over it.
        openConnection(from);
        sendMessage(reply, sourceProto, from);
        logger.info("ConnectReplyMessage: Sent to {} with disconnected topics {}", from, disconnectedTopics);
    }

    private void uponServerListRequestMessage(ServerListRequestMessage message, Host from, short sourceProto, int channel) {
        // Only origin and signature are checked here: there is no destination check and no UUID
        // deduplication.
        if (invalidMessage(message, message.getOrigin(), from)) return;
        logger.debug("ServerListRequestMessage: Received from {}: {} except: {}",
                from, message.getNeededServers(), message.getAlreadyConnectedServers());

        // Asks group membership for peers matching the client's needs, excluding servers it
        // already has; the answer arrives later in uponGetTopicPeersSampleReply.
        sendRequest(new GetTopicPeersSampleRequest(
                        message.getNeededServers(), message.getAlreadyConnectedServers()
                ),
                groupMembershipProtocol);
        // Queued after the request is sent, so queue order has to match reply order.
        pendingServerRequests.add(from);
    }

    private void uponGetTopicPeersSampleReply(GetTopicPeersSampleReply reply, short sourceProto) {
        ServerListReplyMessage msg =
                new ServerListReplyMessage(profile.getPeer(), reply.getSampledPeersPerTopic());
        profile.signMessage(msg);
        // Takes the oldest waiting client; Queue.remove throws NoSuchElementException when none is
        // queued.
        Host host = pendingServerRequests.remove();
        sendMessage(msg, (short) 375, host);
        logger.info("ServerListReplyMessage: {} Sent to {}", reply.getSampledPeersPerTopic(), host);
    }

    private void uponDisconnectMessage(DisconnectMessage message, Host from, short sourceProto, int channel) {
        if (invalidMessage(message, message.getOrigin(), from, message.getDestination())) return;
        if (!seen.add(message.getUuid()))
            return; // Duplicate

        logger.debug("DisconnectMessage: Received from {} for topics {}", from, message.getTopics());

        // The sender is removed only from the listed topics, and its connection closes only if it
        // is left in no topic.
        for (String topic : message.getTopics()) {
            Set<Host> topicClients = clientConnections.get(topic);
            if (topicClients != null)
                topicClients.remove(from);
        }
        closeUnusedConnections(from);
    }

    /*** Channel Handlers ***/

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        logger.trace("OutConnectionDown: Host {} is down channel {}", event.getNode(), channelId);
        // Removes the host from every topic's clients without calling closeConnection.
        checkClientDown(event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("InConnectionDown: Host {} is down channel {}", event.getNode(), channelId);
        checkClientDown(event.getNode());
        // After checkClientDown the host is in no client set, so the check that follows always
        // closes the connection.
        closeUnusedConnections(event.getNode());
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        logger.trace("OutConnectionFailed: Failed connection to host {} channel {}", event.getNode(), channelId);
        checkClientDown(event.getNode());
    }

    /*** Utils ***/

    private void checkClientDown(Host client) {
        // Touches every topic; for topics the host never joined the removal has no effect.
        clientConnections.values().forEach(set -> set.remove(client));
    }

    private void closeUnusedConnections(Host clientToCheck) {
        // A client shared by several topics keeps its connection until it leaves the last one.
        if (clientConnections.values().stream().noneMatch(set -> set.contains(clientToCheck))) {
            closeConnection(clientToCheck);
            logger.info("Closed unused connection to client {}", clientToCheck);
        }
    }
    private void closeUnusedConnections(Set<Host> clientsToCheck) {
        for (Host client : clientsToCheck)
            closeUnusedConnections(client);
    }

    private boolean invalidMessage(SignedProtoMessage msg, Peer sender, Host from, Host destination) {
        // The destination check runs first, and short-circuiting skips signature work for messages
        // addressed elsewhere.
        return !destination.equals(profile.getPeer()) || invalidMessage(msg, sender, from);
    }

    private boolean invalidMessage(SignedProtoMessage msg, Peer sender, Host from) {
        try {
            // Compares the transport host with the claimed origin before verifying the signature
            // against that origin's public key; a mismatch rejects without verifying.
            return !from.equals(sender) || !msg.checkSignature(sender.getPublicKey());
        } catch (InvalidFormatException | NoSignaturePresentException | NoSuchAlgorithmException
                | InvalidKeyException | SignatureException e) {
            // Any format or crypto exception counts as invalid and is not thrown further.
            logger.error("Invalid message from {}: {}", sender, e.getMessage());
            return true;
        }
    }
}
