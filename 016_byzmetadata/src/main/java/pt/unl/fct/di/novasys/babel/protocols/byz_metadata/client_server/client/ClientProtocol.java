/*
 * Runs the client side of a topic-based overlay: for each subscribed topic it keeps a set of
 * servers it is connected to and a set of spare candidates, and it keeps both sets filled.
 * Subscriptions ask known servers for server lists. Replies fill the spare sets, and getNewServers
 * moves spares into the connected set whenever it holds fewer than the configured minimum,
 * emitting ConnectMessages plus further list requests. Disconnects, failed connections and dropped
 * connections all go through processDisconnectedTopics, which removes the server and refills the
 * topic. After each such change, any server no longer connected for any topic has its connection
 * closed.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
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
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.SyncRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.SubscriptionRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.UnsubscriptionRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.Utils;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Every handler below mutates the shared maps directly, so they rely on the handlers of this
 * protocol running one at a time.
 */
public class ClientProtocol extends GenericProtocol {
    public static final short PROTOCOL_ID = 375;
    public static final String PROTOCOL_NAME = "Client";
    
    private static final Logger logger = LogManager.getLogger(ClientProtocol.class);

    /**
     * Protocol id that receives a SyncRequest for each server this client sends a ConnectMessage
     * to.
     */
    private final short metadataProtocol;
    
    private final PeerCryptoProfile profile;
    private final Random rnd = new Random();
    /**
     * Per-topic target counts: a topic is refilled only while its connected set is below the
     * minimum, and it is then topped up to at most the maximum.
     */
    private final short minConnectionPerServer;
    private final short maxConnectionPerServer;
    /**
     * Used both as the cap on each topic's spare set and as the sample size when choosing which
     * known servers to ask for lists.
     */
    private final short numSpareServers;
    /**
     * Discovered servers are added to knownServers only while it is below this size; contacts from
     * the configuration are not capped by it.
     */
    private final short maxKnownServers;

    /**
     * Topic to (left = servers connected for the topic, right = spare servers not yet connected);
     * subscribing creates the entry and unsubscribing removes it.
     */
    private final Map<String, Pair<Set<Host>, Set<Host>>> serversPerTopic = new HashMap<>();
    /**
     * Pool that ServerListRequestMessages are sent to, seeded from the contacts property and grown
     * from ServerListReplyMessages.
     */
    private final Set<Host> knownServers = new HashSet<>();
    /**
     * Outstanding ConnectMessages, keyed by the most significant 64 bits of each message's UUID; a
     * ConnectReplyMessage is processed only if its nonce removes an entry here.
     */
    private final Map<Long, Host> awaitingConnects = new HashMap<>();

    /**
     * UUIDs of DisconnectMessages already handled, so a repeated DisconnectMessage triggers no
     * second refill.
     */
    private final Set<UUID> seen = new HashSet<>();

    /**
     * All setup happens here rather than in init. A missing address property makes
     * Properties.setProperty throw on the null value, so construction fails.
     */
    public ClientProtocol(Properties properties, PeerCryptoProfile profile, short metadataProtocol) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        this.profile = profile;
        this.metadataProtocol = metadataProtocol;

        // Short.parseShort throws NumberFormatException for non-numeric or out-of-range values,
        // which aborts construction.
        minConnectionPerServer = Short.parseShort(properties.getProperty("ByzMetadata.Client.MinConnectionsPerServer", "1"));
        maxConnectionPerServer = Short.parseShort(properties.getProperty("ByzMetadata.Client.MaxConnectionsPerServer", "1"));
        numSpareServers = Short.parseShort(properties.getProperty("ByzMetadata.Client.NumSpareServers", "3"));
        maxKnownServers = Short.parseShort(properties.getProperty("ByzMetadata.Client.MaxKnownServers", "10"));

        parseContacts(properties);

        String address = properties.getProperty("ByzMetadata.Client.Channel.Address");
        String port = properties.getProperty("ByzMetadata.Client.Channel.Port", "20000");
        Properties channelProps = new Properties();
        channelProps.setProperty("address", address);
        channelProps.setProperty("port", port);

        // The same channel carries outgoing requests and incoming replies; every handler and
        // serializer below is bound to this channel id.
        int channelId = createChannel("TCPChannel", channelProps);

        // Requests from other local protocols are the only entry points that start discovery or
        // forwarding; everything else reacts to network messages or connection events.
        registerRequestHandler((short) 201, (request, sourceProto) -> uponSubscriptionRequest((SubscriptionRequest) request, sourceProto));
        registerRequestHandler((short) 202, (request, sourceProto) -> uponUnsubscriptionRequest((UnsubscriptionRequest) request, sourceProto));
        registerRequestHandler((short) 351, (request, sourceProto) -> uponPropagateRequest((PropagateRequest) request, sourceProto));

        registerMessageSerializer(channelId, (short) 353, ConnectMessage.serializer);
        registerMessageSerializer(channelId, (short) 354, ConnectReplyMessage.serializer);
        registerMessageSerializer(channelId, (short) 351, ServerListRequestMessage.serializer);
        registerMessageSerializer(channelId, (short) 352, ServerListReplyMessage.serializer);
        registerMessageSerializer(channelId, (short) 355, DisconnectMessage.serializer);

        registerMessageHandler(channelId, (short) 354, (message, from, sourceProto, channel) -> uponConnectReplyMessage((ConnectReplyMessage) message, from, sourceProto, channel));
        registerMessageHandler(channelId, (short) 352, (message, from, sourceProto, channel) -> uponServerListReplyMessage((ServerListReplyMessage) message, from, sourceProto, channel));
        registerMessageHandler(channelId, (short) 355, (message, from, sourceProto, channel) -> uponDisconnectMessage((DisconnectMessage) message, from, sourceProto, channel));

        // Both directions of connection loss, plus a failed outgoing attempt, are treated the same
        // way through serverDown.
        registerChannelEventHandler(channelId, (short) 3, (event, channelId1) -> uponOutConnectionDown((OutConnectionDown) event, channelId1));
        registerChannelEventHandler(channelId, (short) 4, (event, channelId1) -> uponOutConnectionFailed((OutConnectionFailed<?>) event, channelId1));
        registerChannelEventHandler(channelId, (short) 1, (event, channelId1) -> uponInConnectionDown((InConnectionDown) event, channelId1));

    }

    private void parseContacts(Properties properties) throws UnknownHostException {
        if (properties.containsKey("ByzMetadata.Client.Contacts")) {
            String contacts = properties.getProperty("ByzMetadata.Client.Contacts");
            String[] contactList = contacts.split(",");
            for (String contact : contactList) {
                String[] parts = contact.trim().split(":");
                // Any entry with more or fewer than one colon is logged and skipped. An IPv6
                // literal such as "::1:20000" splits into several parts, so it is skipped here.
                if (parts.length != 2) {
                    logger.error("Invalid contact format: {}", contact);
                    continue;
                }
                String host = parts[0].trim();
                String port = parts[1].trim();
                // A host name that does not resolve throws UnknownHostException out of the
                // constructor, and a non-numeric port throws NumberFormatException.
                knownServers.add(new Host(
                        InetAddress.getByName(host),
                        Integer.parseInt(port)));
            }
        } else {
            logger.warn("No contacts provided for ClientProtocol. No initial connections will be made.");
        }
    }

    @Override
    public void init(Properties props) {
    }

    /**
     * Upon receiving a SubscriptionRequest:
     *  1) Send a ServerListRequestMessage to a random set of known servers
     */
    private void uponSubscriptionRequest(SubscriptionRequest request, short sourceProto) {
        String topic = request.getTopic();
        logger.debug("SubscriptionRequest: Received for topic {}", topic);

        // The topic entry is created even when no servers are known, so later replies or propagate
        // requests still find it.
        serversPerTopic.putIfAbsent(topic, Pair.of(new HashSet<>(), new HashSet<>()));
        if (knownServers.isEmpty())
            return;

        // Each queried server is asked for maxConnectionPerServer + numSpareServers hosts for the
        // topic; with the defaults 1 + 3 gives 4. The map of already-connected servers is empty
        // because a new topic has none.
        ServerListRequestMessage msg = new ServerListRequestMessage(
                profile.getPeer(),
                Map.of(topic, (int) (maxConnectionPerServer + numSpareServers)),
                Collections.emptyMap()
        );

        // One signature is computed and the same signed message is sent to every sampled server.
        profile.signMessage(msg);

        // Requests go only to servers drawn by Utils.sample with numSpareServers as the size. With
        // an empty knownServers the method has already returned.
        Set<Host> randomServers = Utils.sample(numSpareServers, knownServers, rnd);

        for (Host server : randomServers) {
            openConnection(server);
            sendMessage(msg, (short) 350, server);
        }
        logger.info("SubscriptionRequest: Sent ServerListRequestMessage for topic {} to {}", topic, randomServers);
    }

    /**
     * Upon receiving an UnsubscriptionRequest:
     *  1) Remove the topic from serversPerTopic
     *  2) Send a DisconnectMessage for that topic to all servers connected for it
     *  3) Close unused connections
     */
    private void uponUnsubscriptionRequest(UnsubscriptionRequest request, short sourceProto) {
        String topic = request.getTopic();
        logger.debug("UnsubscriptionRequest: Received for topic {}", topic);

        // The spare set is dropped along with the entry; only connected servers get a
        // DisconnectMessage.
        Set<Host> connectedServers = serversPerTopic.remove(topic).getLeft();

        for (Host server : connectedServers) {
            DisconnectMessage msg = new DisconnectMessage(profile.getPeer(), server, Set.of(topic));
            profile.signMessage(msg);
            sendMessage(msg, (short) 350, server);
        }
        logger.debug("UnsubscriptionRequest: Sent DisconnectMessage for topic {} to {}", topic, connectedServers);

        // Runs after the topic was removed, so servers shared with another subscribed topic stay
        // open and the rest are closed.
        closeUnusedConnections(connectedServers);
    }

    /**
     * Upon receiving a PropagateRequest:
     *  1) Send given message to all neighbors not in the excepted nodes
     */
    private void uponPropagateRequest(PropagateRequest request, short sourceProto) {
        logger.trace("PropagateRequest: Received for topic {}", request.getTopic());

        // An unsubscribed topic yields an empty set, so nothing is sent.
        Set<Host> connectedServers = serversPerTopic.getOrDefault(request.getTopic(), Pair.of(Collections.emptySet(), Collections.emptySet())).getLeft();
        Set<Host> toSend = connectedServers
                .stream()
                .filter(neighbor -> !request.getExcept().contains(neighbor))
                .collect(Collectors.toSet());

        for (Host host : toSend) {
            logger.trace("PropagateRequest: Sending {} msg to host {}", request.getMessage().getClass().getSimpleName(), host);
            // The message is forwarded unchanged, addressed to the same protocol id that issued
            // the request.
            sendMessage(request.getMessage(), sourceProto, host);
        }
    }

    /**
     * Upon receiving a ConnectReplyMessage:
     *  1) If message is invalid, or the nonce not in awaitingConnects, ignore
     *  2) Process disconnectedTopics
     *  3) Close unused connections
     */
    private void uponConnectReplyMessage(ConnectReplyMessage message, Host from, short sourceProto, int channel) {
        // The reply must carry a valid signature from the peer that matches the sending host
        // before any state is touched.
        if (invalidMessage(message, message.getOrigin(), from))
            return;

        // Replies whose nonce matches no outstanding ConnectMessage, including a second reply with
        // the same nonce, are ignored.
        if (awaitingConnects.remove(message.getNonce()) == null)
            return;

        logger.debug("ConnectReplyMessage: Received from {} dT:{}", from, message.getDisconnectedTopics());

        // The server's disconnectedTopics are handled the same way as a DisconnectMessage for
        // those topics.
        processDisconnectedTopics(from, message.getDisconnectedTopics());
        // If the replying server no longer serves any topic after the disconnected topics were
        // processed, its connection is dropped.
        closeUnusedConnections(from);
    }

    /**
     * Upon receiving a ServerListReplyMessage:
     *  1) If message is invalid, ignore
     *  2) For each server in message of a subscribed topic, add it to the spare servers if there is space
     *  3) Add servers to knownServers if not full
     *  4) Send connects to new servers, and requests to random servers if needed
     *  5) Close unused connections
     */
    private void uponServerListReplyMessage(ServerListReplyMessage message, Host from, short sourceProto, int channel) {
        if (invalidMessage(message, message.getOrigin(), from))
            return;

        logger.debug("ServerListReplyMessage: Received from {}: {}", from, message.getServers());

        Map<Host, Set<String>> toConnect = new HashMap<>();
        Map<String, Integer> toRequest = new HashMap<>();

        // Topics this client is not subscribed to are skipped, so their servers are added neither
        // as spares nor as known servers.
        message.getServers().forEach((topic, servers) -> {
            Pair<Set<Host>, Set<Host>> pair = serversPerTopic.get(topic);
            if (pair == null)
                return;

            for (Host server : servers) {
                // A server already connected for the topic is not added as a spare. With
                // numSpareServers = 3 and two spares present, only the first new host in the list
                // is kept; adding a host already in the set changes nothing.
                if (pair.getRight().size() < numSpareServers && !pair.getLeft().contains(server)) {
                    pair.getRight().add(server);
                }
                // The cap is checked before each add, so knownServers grows to at most
                // maxKnownServers during discovery.
                if (knownServers.size() < maxKnownServers) {
                    knownServers.add(server);
                }
            }

            // The replying server is passed so it can be preferred when it was just offered as a
            // spare.
            getNewServers(pair.getLeft(), pair.getRight(), toConnect, toRequest, topic, from);
        });

        // Connects are sent before further list requests, so a topic filled by this reply is not
        // included in the new requests.
        sendConnects(toConnect);
        sendRequests(toRequest);

        // The reply server stays open only if it is now connected for some topic, either from
        // before or because getNewServers just chose it.
        closeUnusedConnections(from);
    }

    /**
     * Upon receiving a DisconnectMessage:
     *  1) If message is invalid or already seen, ignore
     *  2) Process disconnectedTopics
     *  3) Close unused connections
     */
    private void uponDisconnectMessage(DisconnectMessage message, Host from, short sourceProto, int channel) {
        // Besides signature and sender checks, the destination must equal this client's own peer.
        if (invalidMessage(message, message.getOrigin(), from, message.getDestination()))
            return;

        // Set.add returns false for an already stored UUID, which makes the rest of the handler
        // run once per DisconnectMessage.
        if (!seen.add(message.getUuid()))
            return;

        processDisconnectedTopics(from, message.getTopics());
        closeUnusedConnections(from);
    }

    /**
     * Upon an outgoing connection going down:
     *  1) Log it
     *  2) Mark the server as down
     */
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        logger.trace("OutConnectionDown: Host {} is down channel {}", event.getNode(), channelId);
        serverDown(event.getNode());
    }

    /**
     * Upon an incoming connection going down:
     *  1) Log it
     *  2) Mark the server as down
     *  3) Close unused connections
     */
    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("InConnectionDown: Host {} is down channel {}", event.getNode(), channelId);
        serverDown(event.getNode());
        // Unlike the outgoing cases, a dropped incoming connection also closes the outgoing
        // connection to that node once it serves no topic.
        closeUnusedConnections(event.getNode());
    }

    /**
     * Upon an outgoing connection failing:
     *  1) Log it
     *  2) Mark the server as down
     */
    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        logger.trace("OutConnectionFailed: Failed connection to host {} channel {}", event.getNode(), channelId);
        serverDown(event.getNode());
    }

    /**
     * Mark a server as down:
     *  1) Mark all topics where the server is active as disconnected
     *  2) Process disconnected topics internally
     */
    private void serverDown(Host server) {
        // Only topics where the server is connected are collected. A server that is merely a spare
        // elsewhere is still removed from spare sets, but only for these topics.
        Set<String> disconnectedTopics = serversPerTopic.entrySet()
                .stream()
                .filter(e -> e.getValue().getLeft().contains(server))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        processDisconnectedTopics(server, disconnectedTopics);
    }

    /**
     * Close one specific connection if not in use
     */
    private void closeUnusedConnections(Host serverToCheck) {
        // Spare membership does not keep a connection open; only presence in some topic's
        // connected set does.
        if (serversPerTopic.values().stream().noneMatch(pair -> pair.getLeft().contains(serverToCheck))) {
            closeConnection(serverToCheck);
            logger.debug("Closed unused connection to server {}", serverToCheck);
        }
    }

    /**
     * Close all connections given as a parameter if not in use
     */
    private void closeUnusedConnections(Set<Host> serversToCheck) {
        for (Host server : serversToCheck) {
            closeUnusedConnections(server);
        }
    }

    /**
     * The destination is checked first. If only the inner signature check fails, both overloads
     * log a warning.
     */
    private boolean invalidMessage(SignedProtoMessage msg, Peer sender, Host from, Host destination) {
        boolean invalid = !destination.equals(profile.getPeer()) || invalidMessage(msg, sender, from);
        if (invalid) {
            logger.warn("Invalid message from {}: {}", sender, msg);
        }
        return invalid;
    }

    private boolean invalidMessage(SignedProtoMessage msg, Peer sender, Host from) {
        try {
            // The transport host must equal the claimed sender, and the signature must verify
            // against the sender's public key; either failure rejects the message.
            boolean invalid = !from.equals(sender) || !msg.checkSignature(sender.getPublicKey());
            if (invalid) {
                logger.warn("Invalid message from {}: {}", sender, msg);
            }
            return invalid;
        } catch (InvalidFormatException | NoSignaturePresentException | NoSuchAlgorithmException |
                 InvalidKeyException | SignatureException e) {
            logger.warn("Signature error in message from {}: {}", sender, e.getMessage());
            // Malformed, unsigned or unverifiable messages are treated as invalid instead of
            // propagating the exception to the handler.
            return true;
        }
    }

    /**
     * Send ConnectMessages to all servers in toConnect
     */
    private void sendConnects(Map<Host, Set<String>> toConnect) {
        toConnect.forEach((host, topics) -> {
            ConnectMessage connectMsg = new ConnectMessage(profile.getPeer(), host, topics);
            profile.signMessage(connectMsg);
            // The entry is registered before sending so that a reply arriving right after the send
            // finds it.
            awaitingConnects.put(connectMsg.getUuid().getMostSignificantBits(), host);
            openConnection(host);
            sendMessage(connectMsg, (short) 350, host);
            logger.info("Sent ConnectMessage to {} for topics {}", host, topics);
            // Each connected server also triggers a SyncRequest to the metadata protocol, one per
            // host even when the message covers several topics.
            sendRequest(new SyncRequest(host), metadataProtocol);
        });
    }

    /**
     * Send a ServerListRequestMessage to a sample of known servers for all topics in toRequest
     */
    private void sendRequests(Map<String, Integer> toRequest) {
        // With nothing to request, no servers are contacted at all.
        if (!toRequest.isEmpty()) {
            // Only topics with at least one connected server appear in this map, which tells the
            // queried servers which hosts the client already uses per topic.
            Map<String, Set<Host>> alreadyConnectedTo = serversPerTopic.entrySet()
                    .stream()
                    .filter(e -> !e.getValue().getLeft().isEmpty())
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getLeft()));
            // Servers are drawn from the whole knownServers pool, so the reply may come from a
            // server the client is not connected to.
            Set<Host> randomServers = Utils.sample(numSpareServers, knownServers, rnd);
            ServerListRequestMessage requestMsg = new ServerListRequestMessage(
                    profile.getPeer(),
                    toRequest,
                    alreadyConnectedTo
            );
            profile.signMessage(requestMsg);
            for (Host server : randomServers) {
                openConnection(server);
                sendMessage(requestMsg, (short) 350, server);
                logger.info("Sent ServerListRequestMessage for topics {} to {}", toRequest.keySet(), server);
            }
        }
    }

    /**
     * Add new servers to connect to a topic, preferring the replying server if it is a spare:
     *  1) If below minConnectionPerServer, sample spare servers up to maxConnectionPerServer connections
     *  2) If still below minConnectionPerServer, add to toRequest for the next sendRequests
     */
    private void getNewServers(Set<Host> connected, Set<Host> spare, Map<Host, Set<String>> toConnect, Map<String, Integer> toRequest, String topic, Host replyServer) {
        // Nothing happens while the topic meets the minimum, even when it is below
        // maxConnectionPerServer.
        if (connected.size() < minConnectionPerServer) {
            // Tops the topic up toward the maximum, not just the minimum. With max 3, min 2 and
            // one connected server, up to 2 spares are drawn.
            Set<Host> servers = Utils.sample(maxConnectionPerServer - connected.size(), spare, rnd);
            // If the replying server is a spare but was not drawn, one drawn server is swapped out
            // for it, so the count of new connections stays the same. If nothing was drawn, for
            // example an empty spare set, no swap happens.
            if (!servers.isEmpty() && spare.contains(replyServer) && !servers.contains(replyServer)) {
                Host toRemove = Utils.sample(1, servers, rnd).iterator().next();
                servers.remove(toRemove);
                servers.add(replyServer);
            }
            // Each chosen server moves from spare to connected at once, so later topics and
            // closeUnusedConnections already see the new state.
            for (Host server : servers) {
                toConnect.computeIfAbsent(server, k -> new HashSet<>()).add(topic);
                spare.remove(server);
                connected.add(server);
            }

            if (connected.size() < minConnectionPerServer) {
                // The next request asks for enough servers to refill both sets. With max 1, spares
                // 3 and nothing connected, 1 + 3 - 0 = 4 are requested.
                toRequest.put(topic, (int) (maxConnectionPerServer + numSpareServers - connected.size()));
            }
        }
    }

    /**
     * Same refill without preferring the server that triggered it; used after disconnects, where
     * that server is the one just removed.
     */
    private void getNewServers(Set<Host> connected, Set<Host> spare, Map<Host, Set<String>> toConnect, Map<String, Integer> toRequest, String topic) {
        if (connected.size() < minConnectionPerServer) {
            Set<Host> servers = Utils.sample(maxConnectionPerServer - connected.size(), spare, rnd);
            for (Host server : servers) {
                toConnect.computeIfAbsent(server, k -> new HashSet<>()).add(topic);
                spare.remove(server);
                connected.add(server);
            }

            if (connected.size() < minConnectionPerServer) {
                toRequest.put(topic, (int) (maxConnectionPerServer + numSpareServers - connected.size()));
            }
        }
    }

    /**
     * Process topics that have been disconnected from a host.
     * This will remove the host from both connected and spare server sets of the topic.
     * If needed, it will sample new servers from the spare set to reach the minConnectionPerServer.
     * If there are not enough spare servers, it will mark the topic for request in toRequest.
     * Also sends connect messages and handles discovery requests if needed
     */
    private void processDisconnectedTopics(Host host, Set<String> topics) {
        Map<Host, Set<String>> toConnect = new HashMap<>();
        Map<String, Integer> toRequest = new HashMap<>();
        for (String topic : topics) {
            Pair<Set<Host>, Set<Host>> pair = serversPerTopic.get(topic);
            if (pair == null)
                continue;
            // The host is removed from both sets, so it is not picked as a spare again for this
            // topic in the refill that follows.
            pair.getLeft().remove(host);
            pair.getRight().remove(host);
            // All topics share one toConnect map, so a server chosen for several topics receives a
            // single ConnectMessage listing them all.
            getNewServers(pair.getLeft(), pair.getRight(), toConnect, toRequest, topic);
        }
        sendConnects(toConnect);
        sendRequests(toRequest);
    }
}
