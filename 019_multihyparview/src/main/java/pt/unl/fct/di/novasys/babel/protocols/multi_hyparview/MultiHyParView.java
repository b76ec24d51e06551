/*
 * Runs a topic-based membership overlay: for each subscribed topic it keeps an active view of
 * neighbours, plus one passive view of spare peers shared by all topics, and every peer advertises
 * a signed set of topics and a version. Peers are found by asking a global membership protocol for
 * a sample and by broadcasting join messages through it. Neighbor requests and replies then fill
 * the per-topic active views, while periodic shuffles swap peer samples to refresh the passive
 * view. A one-shot connectivity timer with doubling backoff repairs views that fall short.
 * knownPeers holds the latest entry for every peer in an active view, the passive view or a
 * pending request, topicCount tallies topics over those entries, and logViews checks these rules
 * when assertions are on.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview;

import com.datastax.oss.driver.shaded.guava.common.collect.Sets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crypto.PeerCryptoProfile;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleReply;
import pt.unl.fct.di.novasys.babel.protocols.membership.requests.GetNeighborsSampleRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.AuthenticatedMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.DisconnectMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.JoinMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.JoinReplyMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.LeaveMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.NeighborReplyMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.NeighborRequestMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.ShuffleMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.messages.ShuffleReplyMessage;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.notifications.GroupNeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.notifications.GroupNeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.GetTopicPeersSampleReply;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.GetTopicPeersSampleRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.SignalEclipseRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.SubscriptionRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.UnsubscriptionRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.timers.CheckConnectivityTimeout;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.timers.ShuffleTimer;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.ActiveView;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.ActiveViews;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PassiveView;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.PeerWithTopics;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.TopicCounter;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.Utils;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Bytes;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Every handler below reads and changes the same maps and views, so each one leaves knownPeers,
 * pending, passive, the active views and topicCount consistent with one another before it returns.
 */
public class MultiHyParView extends GenericProtocol {

    /**
     * Gates the costly invariant checks in logViews; the static block can only turn it on when
     * assertions are enabled.
     */
    private static boolean assertsEnabled = false;
    public final static short PROTOCOL_ID = 200;
    public final static String PROTOCOL_NAME = "MultiHyParView";
    private final static Logger logger = LogManager.getLogger(MultiHyParView.class);

    static {
        // Only set when the JVM runs with assertions enabled
        assert assertsEnabled = true;
    }

    /**
     * Our own advertised entry; its topics change on subscribe and unsubscribe, and it travels as
     * the origin of most outgoing messages.
     */
    protected final PeerWithTopics myself;
    private final PeerCryptoProfile profile;
    private final Random rnd = new Random();

    /**
     * Keyed by shuffle sequence number: the left side holds the hosts whose reply is still
     * awaited, and the right side holds the peers we sent, which may be evicted first when the
     * reply's sample is merged.
     */
    private final Map<Short, Pair<Set<? extends Host>, PeerWithTopics[]>> activeShuffles = new TreeMap<>();

    /**
     * The same map instance is handed to ActiveViews, so the views and this class see the same
     * pending sets.
     */
    private final Map<String, Set<PeerWithTopics>> pending = new HashMap<>(); //peers to which we have sent neighbor requests

    /**
     * Lookups are often made with a plain Host (the sender of a message), so this map relies on a
     * PeerWithTopics matching the Host it stands for; each value is the newest verified entry for
     * that peer.
     */
    private final Map<Host, PeerWithTopics> knownPeers = new HashMap<>();

    /**
     * Per topic, the time each peer was flushed out by processEclipse; checkRecentlyFlushed
     * refuses that peer's neighbor requests until flushTimeout has passed.
     */
    private final Map<String, Map<PeerWithTopics, Long>> flushed = new HashMap<>();

    private final ActiveViews activeViews;
    private final PassiveView passive;
    /**
     * Per-topic count of known peers that advertise the topic; it is raised and lowered together
     * with knownPeers and handed to PassiveView.
     */
    private final TopicCounter topicCount = new TopicCounter();

    /**
     * Ids of leave messages already handled, so a leave that reaches us along several paths is
     * relayed and applied once.
     */
    private final Set<Bytes> seenMessages = new HashSet<>();

    private final short globalBroadcastProtocolId;
    /**
     * Neighbours of the global protocol; checkCloseConnection never closes a connection to one of
     * them, because that protocol shares the channel.
     */
    private final Set<Host> globalNeighbors = new HashSet<>();

    /**
     * Periods and timeouts are milliseconds held in shorts, so a configured value above 32767
     * makes parseShort throw.
     */
    private final short shufflePeriod;
    private final short originalTimeout;
    private final short kActive;
    private final short kPassive;
    private final short shuffleSize;
    private final short maxPassive;
    private final short minActive;
    private final short maxActive;
    private final long flushTimeout;
    private final long refreshTimeout;
    private final int maxBackoff;
    /**
     * Current delay of the connectivity timer: it doubles after a repair round that sends nothing,
     * and goes back to originalTimeout when a neighbour is accepted or a view empties.
     */
    private short timeout;
    /**
     * Sequence number for the next shuffle; after 0 it cycles through 1..32767 (see newShuffle).
     */
    private short seqNum = 0;
    /**
     * Id of the scheduled connectivity timer, or -1 when none is set; at most one is pending at a
     * time.
     */
    private long connectivityTimer = -1;

    /**
     * Reads every setting from properties with a default and builds the views, then registers
     * notifications, requests, replies and timers. Message handlers wait until the shared channel
     * is announced.
     */
    public MultiHyParView(Properties properties, PeerCryptoProfile profile, short globalBroadcastProtocolId)
            throws HandlerRegistrationException {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.profile = profile;
        this.globalBroadcastProtocolId = globalBroadcastProtocolId;

        this.minActive = Short.parseShort(properties.getProperty("MultiHyParView.Active.ViewMinSize", "3"));
        this.maxActive = Short.parseShort(properties.getProperty("MultiHyParView.Active.ViewMaxSize", "4"));
        this.maxPassive = Short.parseShort(properties.getProperty("MultiHyParView.Passive.ViewMaxSize", "21"));
        this.shufflePeriod = Short.parseShort(properties.getProperty("MultiHyParView.Shuffle.Period", "2000"));
        this.timeout = this.originalTimeout = Short.parseShort(properties.getProperty("MultiHyParView.CheckConnectivityPeriod", "1000"));
        this.kActive = Short.parseShort(properties.getProperty("MultiHyParView.Shuffle.kActive", "2"));
        this.kPassive = Short.parseShort(properties.getProperty("MultiHyParView.Shuffle.kPassive", "3"));
        // One slot plus the active and passive shares; the defaults give 1 + 2 + 3 = 6.
        this.shuffleSize = (short) (1 + kActive + kPassive);
        short removeSampleMinSize = Short
                .parseShort(properties.getProperty("MultiHyParView.Passive.RemoveSampleMinSize", "5"));
        double myTopicsRatio = Double
                .parseDouble(properties.getProperty("MultiHyParView.Passive.MyTopicsRatio", "0.8"));
        long version = Long.parseLong(properties.getProperty("MultiHyParView.InitVersion", "0"));
        this.flushTimeout = Long.parseLong(properties.getProperty("MultiHyParView.FlushTimeout", "60000"));
        this.refreshTimeout = Long.parseLong(properties.getProperty("MultiHyParView.RefreshTimeout", "10000"));
        this.maxBackoff = Integer.parseInt(properties.getProperty("MultiHyParView.MaxBackoff", "60000"));

        this.myself = new PeerWithTopics(profile, version);
        // ActiveViews receives the pending map itself, so its checks that count pending peers see
        // what this class records.
        this.activeViews = new ActiveViews(minActive, maxActive, myself, pending, rnd);
        this.passive = new PassiveView(myself, rnd, topicCount, maxPassive, removeSampleMinSize, myTopicsRatio);

        // Each numeric id is bound to the handler whose parameter type fixes the event it
        // receives.
        subscribeNotification((short) 1,
                (ChannelAvailableNotification event, short sourceProto) -> uponChannelAvailableNotification(event,
                        sourceProto));
        subscribeNotification((short) 401, this::uponGlobalNeighborUp);
        subscribeNotification((short) 402, this::uponGlobalNeighborDown);
        subscribeNotification((short) 501, this::uponGlobalBroadcastDelivery);

        registerRequestHandler((short) 201, this::uponSubscriptionRequest);
        registerRequestHandler((short) 202, this::uponUnsubscriptionRequest);
        registerRequestHandler((short) 203, this::uponSignalEclipse);
        registerRequestHandler((short) 204, this::uponGetTopicPeersSample);

        // Receives the answer to the sample request sent in init.
        registerReplyHandler((short) 402, this::uponGetSampleReply);

        registerTimerHandler((short) 201, this::uponCheckConnectivityTimer);
        registerTimerHandler((short) 202, this::uponShuffleTimer);
    }

    @Override
    public void init(Properties props) {
        sendRequest(new GetNeighborsSampleRequest(maxPassive), globalBroadcastProtocolId);
        setupPeriodicTimer(new ShuffleTimer(), this.shufflePeriod, this.shufflePeriod);
        logger.info("Initiated {} protocol", PROTOCOL_NAME);
    }

    /**
     * Bootstraps the passive view by sending a shuffle with an empty sample to every host in the
     * sample. The replies then carry those hosts' passive peers back to us. Each connection is
     * closed again at once unless it is otherwise needed. All targets are recorded under one
     * sequence number, so replies can be matched; the empty sample means nothing is evicted when
     * they merge.
     */
    private void uponGetSampleReply(GetNeighborsSampleReply reply, short sourceProto) {
        ShuffleMessage msg = new ShuffleMessage(myself, Collections.emptySet(), seqNum, profile.getCertificate());
        this.profile.signMessage(msg);
        var targets = new HashSet<Host>();
        for (var it = reply.getSampleIterator(); it.hasNext();) {
            var host = it.next();
            openConnection(host);
            sendMessage(msg, host);
            checkCloseConnection(host);
            targets.add(host);
        }
        newShuffle(targets, msg);
    }

    /**
     * Message serializers and handlers are bound only once the shared channel exists, so no
     * message can arrive before its handler.
     */
    private void uponChannelAvailableNotification(ChannelAvailableNotification event, short protoID) {
        int channelId = event.getChannelID();
        registerSharedChannel(channelId);
        logger.debug("Global channel available");

        registerMessageSerializer(channelId, (short) 203, JoinMessage.serializer);
        registerMessageSerializer(channelId, (short) 204, JoinReplyMessage.serializer);
        registerMessageSerializer(channelId, (short) 205, LeaveMessage.serializer);
        registerMessageSerializer(channelId, (short) 207, NeighborRequestMessage.serializer);
        registerMessageSerializer(channelId, (short) 206, NeighborReplyMessage.serializer);
        registerMessageSerializer(channelId, (short) 201, DisconnectMessage.serializer);
        registerMessageSerializer(channelId, (short) 209, ShuffleMessage.serializer);
        registerMessageSerializer(channelId, (short) 210, ShuffleReplyMessage.serializer);

        try {
            registerMessageHandler(channelId, (short) 203, (msg, from, sourceProto, channel) -> this
                    .uponReceiveJoin((JoinMessage) msg, from, sourceProto, channel));
            registerMessageHandler(channelId, (short) 204, (msg, from, sourceProto, channel) -> this
                    .uponReceiveJoinReply((JoinReplyMessage) msg, from, sourceProto, channel));
            registerMessageHandler(channelId, (short) 205, (msg, from, sourceProto, channel) -> this
                    .uponReceiveLeave((LeaveMessage) msg, from, sourceProto, channel));
            registerMessageHandler(channelId, (short) 207,
                    (msg, from, sourceProto, channel) -> this
                            .uponReceiveNeighborRequest((NeighborRequestMessage) msg, from, sourceProto, channel));
            registerMessageHandler(channelId, (short) 206,
                    (msg, from, sourceProto, channel) -> this
                            .uponReceiveNeighborReply((NeighborReplyMessage) msg, from, sourceProto, channel));
            // The second handler runs after a disconnect has been sent, which lets the connection
            // close only once the message is out.
            registerMessageHandler(channelId, (short) 201,
                    (msg, from, sourceProto, channel) -> this
                            .uponReceiveDisconnect((DisconnectMessage) msg, from, sourceProto, channel),
                    (msg, host, destProto, channel) -> this.uponDisconnectSent((DisconnectMessage) msg, host,
                            destProto, channel));
            registerMessageHandler(channelId, (short) 209, (msg, from, sourceProto, channel) -> this
                    .uponReceiveShuffle((ShuffleMessage) msg, from, sourceProto, channel));
            // As with disconnects, the connection used for a shuffle reply is checked for closing
            // only after the reply is sent.
            registerMessageHandler(channelId, (short) 210,
                    (msg, from, sourceProto, channel) -> this
                            .uponReceiveShuffleReply((ShuffleReplyMessage) msg, from, sourceProto, channel),
                    (msg, host, destProto, channel) -> this.uponShuffleReplySent((ShuffleReplyMessage) msg,
                            host, destProto, channel));

            registerChannelEventHandler(channelId, (short) 3, this::uponOutConnectionDown);
            registerChannelEventHandler(channelId, (short) 4, this::uponOutConnectionFailed);
            registerChannelEventHandler(channelId, (short) 5, this::uponOutConnectionUp);
            registerChannelEventHandler(channelId, (short) 2, this::uponInConnectionUp);
            registerChannelEventHandler(channelId, (short) 1, this::uponInConnectionDown);
        } catch (HandlerRegistrationException e) {
            logger.fatal("Error registering message handlers", e);
        }
    }

    private void uponGlobalNeighborUp(NeighborUp notification, short protoID) {
        globalNeighbors.add(notification.getPeer());
    }

    /**
     * Once a host stops being a global neighbour, its connection is closed unless this protocol
     * still uses it.
     */
    private void uponGlobalNeighborDown(NeighborDown notification, short protoID) {
        globalNeighbors.remove(notification.getPeer());
        checkCloseConnection(notification.getPeer());
    }

    /**
     * Payloads start with the short message id written by globalBroadcast; only joins are decoded,
     * and every other id is ignored.
     */
    private void uponGlobalBroadcastDelivery(BroadcastDelivery delivery, short protoId) {
        ByteBuf buf = Unpooled.wrappedBuffer(delivery.getPayload());
        short msgId = buf.readShort();
        try {
            if (msgId == 203) {
                var msg = JoinMessage.serializer.deserialize(buf);
                processJoin(msg, delivery.getSender());
            }
        } catch (IOException e) {
            logger.warn("Error deserializing global message", e);
        }
    }

    /**
     * A false return from addView means the topic was already subscribed, and nothing changes.
     * Candidates come first from passive peers with the topic, up to minActive, and the gap is
     * filled from activeViews. For example, with minActive 3, if passive gives 1 and activeViews
     * gives 1, the total of 2 is still short, so a global join is broadcast and priority requests
     * go to the 2.
     */
    private void uponSubscriptionRequest(SubscriptionRequest req, short sourceProto) {
        String topic = req.getTopic();

        if (!activeViews.addView(topic)) {
            logger.error("SubscriptionRequest for already subscribed topic {}", topic);
            return;
        }
        // Our entry gains the topic before any request or join is built, so those messages
        // advertise it.
        myself.addTopic(topic, profile);

        Set<PeerWithTopics> candidates = passive.dropSample(topic, minActive);
        if (candidates.size() < minActive) {
            candidates.addAll(activeViews.passiveSample(topic, minActive - candidates.size()));
        }
        if (candidates.size() < minActive) {
            globalBroadcast(new JoinMessage(topic), JoinMessage.serializer);
            logger.debug("Sent global JoinMessage for {}", topic);
        }
        if (!candidates.isEmpty()) {
            requestForNewActive(topic, candidates);
        }
        logViews();
    }

    /**
     * removeView returns the former neighbours, or null when the topic was not subscribed. Those
     * neighbours and the peers still pending for the topic all get a signed leave. Any of them
     * left in no active view and no pending set falls back to passive, and its connection may
     * close.
     */
    private void uponUnsubscriptionRequest(UnsubscriptionRequest req, short sourceProto) {
        String topic = req.getTopic();
        var activePeers = activeViews.removeView(topic);
        if (activePeers == null) {
            logger.error("UnsubscriptionRequest for non subscribed topic {}", topic);
            return;
        }

        // The view is removed before this loop, so containsPeer and the pending checks below see
        // only the other topics.
        var peers = pending.remove(topic);
        activePeers.forEach(peers::add);

        // The topic is dropped from our entry before the leave is built, so the leave carries our
        // updated topics.
        myself.removeTopic(topic, profile);

        LeaveMessage msg = new LeaveMessage(myself, topic, profile.getCertificate());
        profile.signMessage(msg);
        peers.forEach(peer -> {
            sendMessage(msg, peer);
            if (!activeViews.containsPeer(peer) && pending.values().stream().noneMatch(s -> s.contains(peer))) {
                addToPassive(peer);
                checkCloseConnection(peer);
            }
            logger.debug("Sent LeaveMessage to {} for {}", peer, topic);
        });
        logViews();
    }

    /**
     * Eclipse handling is rate-limited per topic: it runs only when the view has gone
     * refreshTimeout ms (default 10000) without an update.
     */
    private void uponSignalEclipse(SignalEclipseRequest req, short sourceProto) {
        String topic = req.getTopic();
        var view = activeViews.getView(topic);
        if (view == null) {
            logger.error("MissingPublishRequest for unsubscribed topic {}", topic);
            return;
        }

        if (System.currentTimeMillis() - view.getLastUpdate() >= refreshTimeout) {
            processEclipse(topic, view);
        }
    }

    /**
     * Flushes the topic's active view by swapping neighbours for the passive peers flushed longest
     * ago. Flush records older than flushTimeout are pruned first. Then every current neighbour is
     * stamped with now, so its neighbor requests are refused for flushTimeout. Passive peers with
     * the topic are sorted by flush time, with never-flushed peers counting as 0, so they come
     * first.
     */
    private void processEclipse(String topic, ActiveView view) {
        logger.warn("Eclipse for topic {}", topic);
        Map<PeerWithTopics, Long> flushedTopic = flushed.computeIfAbsent(topic, t -> new HashMap<>());
        // Remove old flush entries
        long now = System.currentTimeMillis();
        flushedTopic.values().removeIf(time -> now - time > flushTimeout);
        // Add our own peers to the flushed map
        view.getPeers().forEach(p1 -> flushedTopic.put(p1, now));

        // Ask peers in the passive view for the topic not recently flushed
        var candidates = passive.getPeers(topic)
                .sorted(Comparator.comparing(p1 -> flushedTopic.getOrDefault(p1, 0L)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Keeps at most maxActive candidates, dropping from the end, where the most recently
        // flushed sit; with maxActive 4 and 6 candidates, the 2 newest are dropped.
        while (maxActive < candidates.size())
            candidates.removeLast();

        // Candidates leave the passive view before any request is sent, which keeps passive apart
        // from pending.
        candidates.forEach(passive::removePeer);
        // As many random neighbours are dropped, with a disconnect each, as there are candidates,
        // so the replacements have room.
        var removed = view.dropRandom(candidates.size());
        removed.forEach(p1 -> handleDropFromActive(p1, topic, view, true));
        for (var p : candidates) {
            // Marked priority whenever view.minWithPending() is false, the same rule
            // checkPeerConnectivity uses.
            sendNeighborRequest(p, Collections.singleton(topic), !view.minWithPending());
        }
        logViews();
    }

    /**
     * For each requested topic, the pool is the active view (if subscribed) joined with passive
     * peers advertising the topic, minus that topic's except set. When we are subscribed and not
     * excepted, size-1 peers are sampled and we add ourselves, so a size of 5 yields 4 others plus
     * myself. Otherwise a sample is taken only from a non-empty pool, and a topic with nothing to
     * offer gets no entry.
     */
    private void uponGetTopicPeersSample(GetTopicPeersSampleRequest req, short sourceProto) {
        Map<String, Set<Host>> sample = new HashMap<>();
        req.getSampleSizePerTopic().forEach((topic, size) -> {
            Set<Host> setToSample;
            var view = activeViews.getView(topic);
            if (view != null)
                setToSample = Sets.union(
                        view.getPeers().collect(Collectors.toSet()),
                        passive.getPeers().filter(p -> p.hasTopic(topic)).collect(Collectors.toSet()))
                        .stream().filter(p -> !req.getExceptPerTopic().getOrDefault(topic, Collections.emptySet()).contains(p))
                        .collect(Collectors.toSet());
            else
                setToSample = passive.getPeers().filter(p -> p.hasTopic(topic))
                        .filter(p -> !req.getExceptPerTopic().getOrDefault(topic, Collections.emptySet()).contains(p))
                        .collect(Collectors.toSet());

            // We want to include our own entry if we are subscribed
            if (myself.hasTopic(topic) && !req.getExceptPerTopic().getOrDefault(topic, Collections.emptySet()).contains(myself)) {
                Set<Host> result = Utils.sample(size - 1, setToSample, rnd);
                result.add(myself);
                sample.put(topic, result);
            }
            else if (!setToSample.isEmpty())
                sample.put(topic, Utils.sample(size, setToSample, rnd));
        });
        sendReply(new GetTopicPeersSampleReply(sample), sourceProto);
    }

    /**
     * A null argument means nothing was evicted (for example, addPeer had room), so nothing
     * happens. Otherwise the upper layer is told with a non-crash GroupNeighborDown, a disconnect
     * is sent when asked, and the peer returns to passive and may lose its connection if no view
     * or pending set still holds it. The timer is armed because the view may now be below target.
     */
    protected void handleDropFromActive(PeerWithTopics dropped, String topic, ActiveView view, boolean sendDisconnect) {
        if (dropped != null) {
            logger.info("Removed {} from active view for {}", dropped, topic);
            triggerNotification(new GroupNeighborDown(dropped, topic, false));
            if (sendDisconnect) {
                DisconnectMessage msg = new DisconnectMessage(topic, profile.getCertificate());
                profile.signMessage(msg);
                sendMessage(msg, dropped);
            }
            if (!activeViews.containsPeer(dropped) && pending.values().stream().noneMatch(s -> s.contains(dropped))) {
                addToPassive(dropped);
                checkCloseConnection(dropped);
            }

            startConnectivityTimer(view);
        }
    }

    /**
     * Messages that arrive directly are verified before being handled like joins that come through
     * the global broadcast.
     */
    private void uponReceiveJoin(JoinMessage join, Host from, short sourceProto, int channelId) {
        if (invalidMessage(join, sourceProto))
            return;

        processJoin(join, from);
    }

    /**
     * The peer is taken out of passive first, since passive and active must stay disjoint. addPeer
     * may evict a neighbour to make room, and that neighbour gets a disconnect.
     */
    private void addToActive(ActiveView view, PeerWithTopics peer, String topic) {
        passive.removePeer(peer);
        var dropped = view.addPeer(peer);
        openConnection(peer);
        logger.info("Added {} to active view for {}", peer, topic);
        triggerNotification(new GroupNeighborUp(peer, topic));
        handleDropFromActive(dropped, topic, view, true);
    }

    /**
     * Adding may push another peer out of the full passive view, and that peer is then forgotten.
     */
    private void addToPassive(PeerWithTopics peer) {
        var dropped = passive.addPeer(peer);
        logger.debug("Added {} to passive", peer);
        handlePassiveDrop(dropped);
    }

    /**
     * A peer evicted from passive is no longer known, so its topics are taken off the counts to
     * keep topicCount equal to the known peers.
     */
    private void handlePassiveDrop(PeerWithTopics dropped) {
        if (dropped != null) {
            knownPeers.remove(dropped);
            dropped.getTopics().forEach(topicCount::decTopic);
            logger.debug("Removed {} from passive", dropped);
        }
    }

    /**
     * Ignores joins from ourselves, joins from a peer already known to have the topic, and joins
     * for topics we are not in. Otherwise it answers the joiner directly with our signed entry
     * over a short-lived connection. The joiner can then add us; the timer lets our own view seek
     * neighbours if it is short.
     */
    private void processJoin(JoinMessage join, Host from) {
        String topic = join.getTopic();
        logger.trace("Received join from {} for {}", from, topic);
        var peer = knownPeers.get(from);
        var view = activeViews.getView(topic);
        if (from.equals(myself) || (peer != null && peer.hasTopic(topic)) || view == null)
            return;

        logger.info("Join from {} for {}", from, topic);
        openConnection(from);
        JoinReplyMessage msg = new JoinReplyMessage(topic, profile.getCertificate(), myself);
        profile.signMessage(msg);
        sendMessage(msg, from);
        checkCloseConnection(from);
        startConnectivityTimer(view);
    }

    /**
     * True only when the peer really was pending for the topic, which lets the reply handlers
     * ignore stale or unexpected answers.
     */
    private boolean removePending(PeerWithTopics peer, String topic) {
        var pendingForTopic = pending.get(topic);
        return pendingForTopic != null && pendingForTopic.remove(peer);
    }

    /**
     * checkAndUpdatePeer is evaluated first, so the origin is registered or refreshed even when a
     * later condition makes the handler return. A replying peer that is neither a neighbour nor
     * pending goes to passive, where the connectivity timer can later pick it as a candidate for
     * this topic.
     */
    private void uponReceiveJoinReply(JoinReplyMessage msg, Host from, short sourceProto, int channelId) {
        String topic = msg.getTopic();
        var view = activeViews.getView(topic);
        logger.debug("Received join reply from {} for {}", from, topic);
        if (!checkAndUpdatePeer(msg.getOrigin()) || view == null || invalidMessage(msg, sourceProto, msg.getOrigin()) ||
                view.containsPeer(msg.getOrigin()) || pending.get(topic).contains(msg.getOrigin()))
            return;

        var peer = knownPeers.get(from);
        if (!activeViews.containsPeer(peer) && pending.values().stream().noneMatch(s -> s.contains(peer)))
            addToPassive(peer);
        startConnectivityTimer(view);
        logViews();
    }

    private boolean addToPassiveNoPriority(PeerWithTopics peer) {
        // Only fills free slots and never evicts. checkAndUpdatePeer runs only when passive has
        // room.
        if (passive.isFull() || !checkAndUpdatePeer(peer))
            return false;

        var dropped = passive.addPeer(peer);
        logger.debug("Added {} to passive (no priority)", peer);
        handlePassiveDrop(dropped);
        return true;
    }

    /**
     * Accepts a leave only from a current neighbour in the topic, with a valid signature, and only
     * the first time its id is seen. If the origin now advertises no topics at all,
     * checkAndUpdatePeer removes it everywhere and returns false, so the handler stops without
     * relaying.
     */
    private void uponReceiveLeave(LeaveMessage msg, Host from, short sourceProto, int channelId) {
        String topic = msg.getTopic();
        logger.debug("Received leave from {} for {}", from, topic);
        ActiveView view = activeViews.getView(topic);
        if (view == null || !view.containsPeer(msg.getOrigin()) || !checkAndUpdatePeer(msg.getOrigin()) ||
                invalidMessage(msg, sourceProto, msg.getOrigin()) || !seenMessages.add(msg.getMessageId()))
            return;

        // Fetches the stored entry, which checkAndUpdatePeer has just brought up to the leaving
        // peer's new topics.
        var peer = knownPeers.get(msg.getOrigin());
        logger.trace("Broadcasting leave from {}", from);
        // Relays to the rest of the view, skipping both the direct sender and the peer that is
        // leaving.
        broadcast(view, msg, from, peer);

        if (view.removePeer(peer))
            // the peer is leaving, so no disconnect message is sent
            handleDropFromActive(peer, topic, view, false);

        logViews();
    }

    /**
     * Answers each requested topic. It refuses topics where the peer was flushed recently or that
     * we do not subscribe to, and refuses a non-priority request when the view plus pending is
     * full; otherwise the peer is accepted. A signed reply is always sent, even when every answer
     * is false.
     */
    private void uponReceiveNeighborRequest(NeighborRequestMessage msg, Host from, short sourceProto, int channelId) {
        if (!checkAndUpdatePeer(msg.getOrigin()) || invalidMessage(msg, sourceProto, msg.getOrigin()))
            return;

        var peer = knownPeers.get(from);
        logger.debug("Received neighbor request from {} for {}", from, msg.getTopics());

        Map<String, Boolean> replies = new HashMap<>();
        for (String topic : msg.getTopics()) {
            if (checkRecentlyFlushed(topic, peer, replies))
                continue;

            var view = activeViews.getView(topic);
            // Priority requests are accepted even into a full view; addToActive then evicts a
            // neighbour to make room.
            if (view == null || (!msg.isPriority() && view.fullWithPending()))
                replies.put(topic, false);
            else
                acceptNeighborRequestForTopic(peer, topic, view, replies);
        }

        openConnection(from);
        var reply = new NeighborReplyMessage(replies, profile.getCertificate(), myself);
        profile.signMessage(reply);
        sendMessage(reply, from);
        checkCloseConnection(from);
        // Evaluated left to right: a requester that is not active, not pending and not in passive
        // goes to passive if it has room; otherwise it is forgotten and its topics uncounted.
        if (!activeViews.containsPeer(peer) && pending.values().stream().noneMatch(s -> s.contains(peer)) &&
                !passive.containsPeer(peer) && !addToPassiveNoPriority(peer)) {
            knownPeers.remove(peer);
            peer.getTopics().forEach(topicCount::decTopic);
        }
        logViews();
    }

    /**
     * Returns true and records a refusal when the peer was flushed less than flushTimeout ago;
     * with the default 60000 ms, a peer flushed 20 s ago is refused. An expired record is deleted
     * so later checks skip it.
     */
    private boolean checkRecentlyFlushed(String topic, PeerWithTopics peer, Map<String, Boolean> replies) {
        Map<PeerWithTopics, Long> flushedTopic = flushed.get(topic);
        if (flushedTopic != null) { // Check if request arrives after disconnectMessage
            Long time = flushedTopic.get(peer);
            if (time != null && System.currentTimeMillis() - time < this.flushTimeout) {
                replies.put(topic, false);
                return true;
            }
            else
                flushedTopic.remove(peer);
        }
        return false;
    }

    /**
     * Clearing our own pending entry first resolves the case where both sides asked each other at
     * the same time; accepting twice leaves the view unchanged.
     */
    private void acceptNeighborRequestForTopic(PeerWithTopics peer, String topic, ActiveView view, Map<String, Boolean> replies) {
        removePending(peer, topic);
        if (!view.containsPeer(peer))
            addToActive(view, peer, topic);

        replies.put(topic, true);
    }

    /**
     * Replies count only from a known peer, and each topic counts only if we were really pending
     * on that peer for it and still subscribe. An acceptance adds the peer and resets the backoff;
     * a refusal arms the timer so another candidate is tried.
     */
    private void uponReceiveNeighborReply(NeighborReplyMessage msg, Host from, short sourceProto, int channelId) {
        logger.debug("Received neighbor reply from {}", from);
        PeerWithTopics peer = knownPeers.get(from);
        if (peer == null || !checkAndUpdatePeer(msg.getOrigin()) || invalidMessage(msg, sourceProto, msg.getOrigin()))
            return;
        msg.getReplies().forEach((topic, reply) -> {
            ActiveView view = activeViews.getView(topic);
            if (!removePending(peer, topic) || view == null)
                return;

            if (reply) {
                if (!view.containsPeer(peer)) {
                    timeout = originalTimeout;
                    addToActive(view, peer, topic);
                }
            } else {
                startConnectivityTimer(view);
            }
        });
        // A peer that ends up in no view and no pending set falls back to passive and may lose its
        // connection.
        if (!activeViews.containsPeer(peer) && pending.values().stream().noneMatch(s -> s.contains(peer))) {
            addToPassive(peer);
            checkCloseConnection(peer);
        }
        logViews();
    }

    /**
     * The origin check here uses the sender of the message, not a signed origin. The peer is
     * removed without sending a disconnect back. When the view becomes empty, the backoff is reset
     * so repair starts at the base delay.
     */
    private void uponReceiveDisconnect(DisconnectMessage msg, Host from, short sourceProto, int channelId) {
        String topic = msg.getTopic();
        logger.debug("Received disconnect from {} for {}", from, topic);
        var peer = knownPeers.get(from);
        var view = activeViews.getView(topic);
        if (peer == null || view == null || invalidMessage(msg, sourceProto))
            return;

        if (view.removePeer(peer)) {
            // since we have just received a disconnect message we do not send another one
            handleDropFromActive(peer, topic, view, false);
            if (view.getPeers().findAny().isEmpty())
                timeout = originalTimeout;
            logViews();
        }
    }

    /**
     * Closing on the sent callback makes sure the disconnect leaves before the connection can be
     * torn down.
     */
    private void uponDisconnectSent(DisconnectMessage msg, Host host, short destProto, int channelId) {
        logger.trace("Sent disconnect to {}", host);
        checkCloseConnection(host);
    }

    /**
     * Replies with up to shuffleSize passive peers and then merges the received sample. The peers
     * just sent are the first ones evicted if space runs short. The connection opened for the
     * reply is checked for closing in uponShuffleReplySent.
     */
    private void uponReceiveShuffle(ShuffleMessage shuffle, Host from, short sourceProto, int channelId) {
        logger.debug("Received shuffle from {} with peers: {}", from, shuffle.getFullSample());
        if (invalidMessage(shuffle, sourceProto))
            return;

        Set<PeerWithTopics> peersToSend = passive.sample(shuffleSize, true);
        var peersToSendArray = peersToSend.toArray(new PeerWithTopics[0]);

        openConnection(from);
        ShuffleReplyMessage msg = new ShuffleReplyMessage(myself, peersToSend, shuffle.getSeqNum(),
                profile.getCertificate());
        this.profile.signMessage(msg);
        sendMessage(msg, from);

        updatePassive(shuffle.getFullSample(), peersToSendArray);

        logViews();
    }

    /**
     * Filters the sample in place, so it must be mutable. Peers already known, or with no topics,
     * are removed from it but still passed to checkAndUpdatePeer, which refreshes their stored
     * entry or forgets them. Our own entry and entries with bad signatures are removed too. What
     * remains is new and has already been registered as known.
     */
    private void updatePassive(Set<PeerWithTopics> sample, PeerWithTopics[] sent) {
        for (var it = sample.iterator(); it.hasNext(); ) {
            var peer = it.next();
            if (knownPeers.containsKey(peer) || peer.getTopics().isEmpty()) {
                it.remove();
                checkAndUpdatePeer(peer);
            }
            else if (!peer.equals(myself) && checkAndUpdatePeer(peer))
                continue;
            else
                it.remove();
        }
        // Makes room by evicting peers we sent, in order, until passive plus sample fits
        // maxPassive; with maxPassive 21, passive 20 and a sample of 3, at most 2 are evicted.
        int i = 0;
        while (i < sent.length && passive.size() + sample.size() > maxPassive) {
            if (passive.removePeer(sent[i]))
                handlePassiveDrop(sent[i]);
            i++;
        }
        // Any further overflow is handled by addToPassive evicting from the passive view itself.
        sample.forEach(this::addToPassive);
    }

    private void uponShuffleReplySent(ShuffleReplyMessage msg, Host host, short destProto, int channelId) {
        checkCloseConnection(host);
    }

    /**
     * A reply counts only if its sequence number is tracked and its sender is still among the
     * targets. Removing the sender means a repeated reply is ignored, and the entry is dropped
     * once every target has answered.
     */
    private void uponReceiveShuffleReply(ShuffleReplyMessage msg, Host from, short sourceProto, int channelId) {
        logger.debug("Received shuffle reply from {} with peers: {}", from, msg.getSample());
        if (invalidMessage(msg, sourceProto, msg.getOrigin()))
            return;

        var p = activeShuffles.get(msg.getSeqNum());
        if (p == null)
            return;
        var sentTo = p.getLeft();
        if (!sentTo.remove(from))
            return;
        if (sentTo.isEmpty())
            activeShuffles.remove(msg.getSeqNum());

        updatePassive(msg.getSample(), p.getRight());
        logViews();
    }

    /**
     * True when the message was not sent by this protocol or its signature fails against the CA
     * key; any crypto or format exception also counts as invalid.
     */
    private boolean invalidMessage(AuthenticatedMessage msg, short sourceProto) {
        try {
            if (sourceProto != PROTOCOL_ID || !msg.verify(profile.getCaPublicKey())) {
                logger.warn("Invalid {} from {}", msg, msg.getCertificate().getPeer());
                return true;
            }
            return false;
        } catch (CertificateException | NoSuchAlgorithmException | SignatureException | InvalidKeyException
                | NoSuchProviderException | InvalidFormatException | NoSignaturePresentException e) {
            logger.warn("Error checking message", e);
            return true;
        }
    }

    /**
     * Also requires the signer's certificate to hold the same public key as the claimed origin;
     * the key comparison runs before the signature check.
     */
    private boolean invalidMessage(AuthenticatedMessage msg, short sourceProto, PeerWithTopics peer) {
        return !peer.getPublicKey().equals(msg.getCertificate().getPeer().getPublicKey()) || invalidMessage(msg, sourceProto);
    }

    /**
     * Runs the periodic shuffle. The loop arms the connectivity timer for the first view that
     * needs repair; once one is set, checking further views would change nothing.
     */
    private void uponShuffleTimer(ShuffleTimer timer, long timerId) {
        for (var view : activeViews.getViews().values()) {
            if (connectivityTimer != -1) break;
            startConnectivityTimer(view);
        }
        // Targets a single active neighbour; with no neighbours at all, no shuffle takes place.
        var targets = activeViews.sample(1);
        if (targets.isEmpty())
            return;

        Set<PeerWithTopics> peers = new HashSet<>();
        peers.addAll(activeViews.sample(kActive));
        peers.addAll(passive.sample(kPassive, false));
        activeShuffles.put(seqNum, Pair.of(targets, peers.toArray(new PeerWithTopics[0])));
        ShuffleMessage msg = new ShuffleMessage(myself, peers, seqNum, profile.getCertificate());
        // newShuffle records the targets and sent peers under the current seqNum and then advances
        // it; the message already holds the old number, so signing afterwards is consistent.
        newShuffle(targets, msg);
        profile.signMessage(msg);
        for (PeerWithTopics p : targets) {
            sendMessage(msg, p);
            logger.trace("Sent ShuffleMessage to {}", p);
        }
    }

    /**
     * Gathers at most one candidate per view and groups the topics per peer, so each peer gets one
     * request per priority class, whatever the number of topics. The timer is one-shot: clearing
     * the id at the end lets startConnectivityTimer arm the next one.
     */
    private void uponCheckConnectivityTimer(CheckConnectivityTimeout timer, long timerId) {
        logger.debug("Repairing connectivity");

        Map<PeerWithTopics, Set<String>> priorityRequests = new HashMap<>();
        Map<PeerWithTopics, Set<String>> nonPriorityRequests = new HashMap<>();
        activeViews.getViews().forEach((topic, view) -> checkPeerConnectivity(view, topic, priorityRequests, nonPriorityRequests));

        priorityRequests.forEach((p, topics) -> sendNeighborRequest(p, topics, true));
        nonPriorityRequests.forEach((p, topics) -> sendNeighborRequest(p, topics, false));

        // With nothing to send, the delay doubles: from 1000 it goes 2000, 4000, ... 32000, then
        // stops at min(60000, 32767) = 32767 under the defaults.
        if (priorityRequests.isEmpty() && nonPriorityRequests.isEmpty()) {
            // Keep the doubled value within the range of a short
            timeout = (short) Math.min(timeout * 2, Math.min(maxBackoff, Short.MAX_VALUE));
            logger.debug("Sent NeighborRequests to {}", priorityRequests.keySet());
        }

        connectivityTimer = -1;
        logViews();
    }

    /**
     * Acts only on views below target counting pending peers. It takes a passive peer with the
     * topic out of passive, or else one peer sampled from activeViews. A candidate already pending
     * for the topic is skipped. The request is non-priority when minWithPending() holds, and
     * priority otherwise.
     */
    private void checkPeerConnectivity(ActiveView view, String topic,
                                       Map<PeerWithTopics, Set<String>> priorityRequests,
                                       Map<PeerWithTopics, Set<String>> nonPriorityRequests) {
        if (!view.fullWithPending()) {
            var peer = passive.dropRandom(topic);
            if (peer == null)
                peer = activeViews.passiveSample(topic, 1).stream().findFirst().orElse(null);

            if (peer != null && pending.get(topic).add(peer)) {
                if (view.minWithPending())
                    nonPriorityRequests.computeIfAbsent(peer, k -> new HashSet<>()).add(topic);
                else
                    priorityRequests.computeIfAbsent(peer, k -> new HashSet<>()).add(topic);
            }
        }
    }

    /**
     * The peers are marked pending for each topic after sending, and a pending set is created for
     * a topic that has none.
     */
    private void sendNeighborRequest(PeerWithTopics p, Set<String> topics, boolean priority) {
        openConnection(p);
        NeighborRequestMessage msg = new NeighborRequestMessage(topics, profile.getCertificate(), myself, priority);
        profile.signMessage(msg);
        sendMessage(msg, p);
        topics.forEach(t -> pending.computeIfAbsent(t, k -> new HashSet<>()).add(p));
    }

    /**
     * Out-connection drops, failed connects and in-connection drops are all handled the same way
     * by peerDown.
     */
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        logger.debug("Host {} is down, cause: {}", event.getNode(), event.getCause());
        peerDown(event.getNode());
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        logger.debug("Connection to host {} failed, cause: {}", event.getNode(), event.getCause());
        peerDown(event.getNode());
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.debug("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
        peerDown(event.getNode());
    }

    /**
     * Hosts not in knownPeers are ignored. The peer is removed from every pending set and every
     * active view, and each lost topic gets a GroupNeighborDown flagged as a crash plus a repair
     * timer. The peer stays known only if it was not a neighbour and still sits in passive.
     */
    private void peerDown(Host host) {
        var peer = knownPeers.get(host);
        if (peer == null)
            return;

        pending.values().forEach(s -> s.remove(peer));
        Set<String> topics = activeViews.removePeer(peer);
        boolean wasNeighbor = !topics.isEmpty();
        if (wasNeighbor) {
            assert !passive.containsPeer(peer);
            for (String topic : topics) {
                triggerNotification(new GroupNeighborDown(host, topic, true));
                startConnectivityTimer(activeViews.getView(topic));
            }
            logger.warn("(Crash) Removed {} from active views for {}", host, topics);
        }
        if (wasNeighbor || !passive.containsPeer(peer)) {
            knownPeers.remove(peer);
            peer.getTopics().forEach(topicCount::decTopic);
        }
        logViews();
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        logger.trace("Host (out) {} is up", event.getNode());
    }

    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        logger.trace("Host (in) {} is up", event.getNode());
    }

    /**
     * Closes unless the host is a global neighbour or a known peer still in an active view or
     * pending; an unknown host that is not a global neighbour is always closed.
     */
    private void checkCloseConnection(Host host) {
        var peer = knownPeers.get(host);
        if (!globalNeighbors.contains(host) && (peer == null ||
                (!activeViews.containsPeer(peer) && pending.values().stream().noneMatch(s -> s.contains(peer)))))
            closeConnection(host);
    }

    /**
     * One signed priority request, covering only this topic, is sent to every candidate. This
     * expects pending to already hold a set for the topic, since it uses get and not
     * computeIfAbsent.
     */
    private void requestForNewActive(String topic, Set<PeerWithTopics> candidates) {
        NeighborRequestMessage msg = new NeighborRequestMessage(Set.of(topic), profile.getCertificate(), myself, true);
        profile.signMessage(msg);
        for (PeerWithTopics peer : candidates) {
            openConnection(peer);
            sendMessage(msg, peer);
        }
        pending.get(topic).addAll(candidates);
        logger.debug("Sent NeighborRequest to {} for topic {}", candidates, topic);
    }

    /**
     * Arms a timer only if none is set and this view is below full counting pending; the delay is
     * the current backoff value.
     */
    private void startConnectivityTimer(ActiveView view) {
        if (this.connectivityTimer == -1 && !view.fullWithPending())
            this.connectivityTimer = setupTimer(new CheckConnectivityTimeout(), this.timeout);
    }

    /**
     * Forwards to every view member except the host it came from and the original sender.
     */
    private void broadcast(ActiveView view, SignedProtoMessage msg, Host from, Host originalSender) {
        view.getPeers().filter(p -> !p.equals(from) && !p.equals(originalSender)).forEach(p -> sendMessage(msg, p));
    }

    /**
     * Writes the message id as a short and then the body, the layout that
     * uponGlobalBroadcastDelivery reads back; a serializer IOException becomes an unchecked
     * SerializationException.
     */
    private <T extends ProtoMessage> void globalBroadcast(T msg, ISerializer<T> serializer) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(msg.getId());
        try {
            serializer.serialize(msg, buf);
        } catch (IOException e) {
            throw new SerializationException(e);
        }
        sendRequest(new BroadcastRequest(myself, buf.array(), PROTOCOL_ID), globalBroadcastProtocolId);
    }

    /**
     * Records the targets and sent sample under the current number, then advances it: 5 becomes 6,
     * and 32767 becomes (32767 % 32767) + 1 = 1, so an older entry with a reused number is
     * overwritten.
     */
    private void newShuffle(Set<? extends Host> sentTo, ShuffleMessage shuffle) {
        var peers = shuffle.getSample();
        activeShuffles.put(seqNum, Pair.of(sentTo, peers.toArray(new PeerWithTopics[0])));
        seqNum = (short) ((seqNum % Short.MAX_VALUE) + 1);
    }

    /**
     * With assertions on, checks these rules: every known peer is in passive, an active view or
     * pending; every member of those is known with the same version; passive shares no peer with
     * active or pending; and topicCount matches the known peers per topic. A failure is logged and
     * rethrown.
     */
    private void logViews() {
        logger.debug("knownPeers: {}", knownPeers.values());
        logger.debug(activeViews);
        logger.debug(passive);
        logger.debug(topicCount.getStats());
        if (assertsEnabled) {
            try {
                assert knownPeers.values().stream()
                        .allMatch(p -> passive.containsPeer(p) || activeViews.containsPeer(p) ||
                                pending.values().stream().anyMatch(s -> s.contains(p)));
                assert activeViews.getPeers().stream().allMatch(knownPeers::containsKey);
                assert passive.getPeers().allMatch(knownPeers::containsKey);
                assert pending.values().stream().flatMap(Set::stream)
                        .allMatch(knownPeers::containsKey);
                assert passive.getPeers().noneMatch(activeViews::containsPeer);
                assert passive.getPeers().noneMatch(p -> pending.values().stream().flatMap(Set::stream).anyMatch(p::equals));
                assert passive.getPeers().allMatch(p -> knownPeers.get(p).getVersion() == p.getVersion());
                assert activeViews.getPeers().stream()
                        .allMatch(p -> knownPeers.get(p).getVersion() == p.getVersion());
                assert pending.values().stream().flatMap(Set::stream)
                        .allMatch(p -> knownPeers.get(p).getVersion() == p.getVersion());
                knownPeers.values().stream().flatMap(p -> p.getTopics().stream()).distinct().forEach(t -> {
                    assert topicCount.getCount(t) == knownPeers.values().stream().filter(p -> p.hasTopic(t)).count();
                });
            } catch (AssertionError e) {
                logger.error("Assertion failed in logViews", e);
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Verifies the peer's signature and then reconciles it with knownPeers. An unknown peer with
     * topics is registered and counted. A known peer now advertising none is forgotten and, unless
     * it was only in passive, removed from views and pending with notifications, returning false.
     * An unknown peer with no topics is rejected. A known peer with topics is updated, with counts
     * moved only when update reports a change. True means the peer is known afterwards.
     */
    private boolean checkAndUpdatePeer(PeerWithTopics newPeer) {
        Set<String> newTopics = newPeer.getTopics();
        var peer = knownPeers.get(newPeer);
        try {
            newPeer.validateSignature();
        } catch (IOException | SignatureException | InvalidKeyException e) {
            logger.warn("Error on peer signature", e);
            return false;
        }
        if (peer == null && !newTopics.isEmpty()) {
            knownPeers.put(newPeer, newPeer);
            newTopics.forEach(topicCount::incTopic);
        } else if (peer != null && newTopics.isEmpty()) {
            var oldTopics = peer.getTopics();
            oldTopics.forEach(topicCount::decTopic);
            knownPeers.remove(newPeer);
            // When passive held the peer, no views or pending sets can hold it, and its counts
            // were already lowered above.
            if (!passive.removePeer(newPeer)) {
                activeViews.removePeer(newPeer).forEach(t -> triggerNotification(new GroupNeighborDown(peer, t, false)));
                pending.values().forEach(s -> s.remove(newPeer));
                checkCloseConnection(newPeer);
            }
            return false;
        } else if (peer == null) {
            return false;
        } else {
            var oldTopics = peer.getTopics();
            if (peer.update(newPeer)) {
                oldTopics.forEach(topicCount::decTopic);
                newTopics.forEach(topicCount::incTopic);
            }
        }
        return true;
    }
}
