/*
 * Replicates keyspaces of collections as operation DAGs among peers, with each collection treated
 * as a topic and trusted peers issuing tickets for operations. Local requests create or delete
 * keyspaces and collections and execute operations. Executed operations are propagated on their
 * collection's topic through clientOrServerProtocol. Remote operations are validated, executed
 * through KeySpace and delivered as labeled notifications. Anti-entropy is a three-message
 * exchange: SyncHeadsMessage carries heads, SyncMsgsMessage answers with operations and tickets,
 * and SyncNeedsMessage asks for ids still missing. Timestamped maps throttle repeated ticket
 * pulls, fetches and forwards until the periodic garbage collection timer expires them after
 * syncTimeout.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata;

import com.datastax.oss.driver.shaded.guava.common.collect.Sets;
import com.datastax.oss.driver.shaded.guava.common.hash.BloomFilter;
import com.datastax.oss.driver.shaded.guava.common.hash.Funnels;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.bft_crdts.ipc.DeliverLabeledOperationNotification;
import pt.unl.fct.di.novasys.babel.bft_crdts.ipc.ExecuteLabeledOperationReply;
import pt.unl.fct.di.novasys.babel.bft_crdts.ipc.LabelUpdateNotification;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crypto.CryptoFunctions;
import pt.unl.fct.di.novasys.babel.crypto.PeerCryptoProfile;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.generic.signed.InvalidFormatException;
import pt.unl.fct.di.novasys.babel.generic.signed.NoSignaturePresentException;
import pt.unl.fct.di.novasys.babel.generic.signed.SignedProtoMessage;
import pt.unl.fct.di.novasys.babel.handlers.MessageInHandler;
import pt.unl.fct.di.novasys.babel.handlers.RequestHandler;
import pt.unl.fct.di.novasys.babel.handlers.TimerHandler;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.common.ipc.PropagateRequest;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.DeleteCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.PropagateEDOperationRequest;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.SyncRequest;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc.SyncResult;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.RemoteOperationMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.TicketMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.TicketPullMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.sync.SyncHeadsMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.sync.SyncMsgsMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.sync.SyncNeedsMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.timers.GarbageCollectionTimer;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.MapStorageDB;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.OpPayload;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Ticket;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Topic;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Validable;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.ValidableTrusted;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.keyspace.KeySpace;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.keyspace.TrustedKeySpace;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.ExecuteResult;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.NewCollectionResult;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results.OpWithLabel;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.SubscriptionRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests.UnsubscriptionRequest;
import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.Utils;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.PayloadOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.DeleteKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteKeySpaceRequest;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.network.data.Bytes;
import pt.unl.fct.di.novasys.network.data.Host;

public class ByzMetadata extends GenericProtocol {

    public static final short PROTOCOL_ID = 550;
    public static final String PROTOCOL_NAME = "ByzMetadata";
    private static final Logger logger = LogManager.getLogger(ByzMetadata.class);
    /**
     * Protocol id that receives every SubscriptionRequest, UnsubscriptionRequest and
     * PropagateRequest, so all topic membership and dissemination goes through it.
     */
    private final short clientOrServerProtocol;
    private final PeerCryptoProfile profile;
    /**
     * Keys read from the trusted folder by loadTrusted; they are passed to
     * ValidableTrusted.validate when such a message is checked.
     */
    private final Set<PublicKey> trustedPubKeys = new HashSet<>();
    /**
     * Hosts a TicketPullMessage may be sent to; while this set is empty, pullTickets returns
     * without sending anything.
     */
    private final Set<Host> trustedHosts = new HashSet<>();
    /**
     * When true, keyspaces are built as TrustedKeySpace and this peer generates tickets for the
     * operations it executes.
     */
    private final boolean iAmTrusted;
    /**
     * Keyspace name to replica; a name is held at most once because creation refuses an existing
     * name with CONFLICT.
     */
    private final Map<String, KeySpace> keySpaces = new HashMap<>();
    /**
     * Upper bound on how many distinct issuers' tickets are forwarded per operation id and
     * collection; also handed to each KeySpace and to ticket generation.
     */
    private final short numTicketReplies;
    /**
     * Keyspace, then collection the ticket is propagated on, then operation id, then ticket
     * issuer, mapping to the time it was first forwarded.
     */
    private final Map<String, Map<String, Map<Bytes, Map<PublicKey, Long>>>> disseminatedTickets = new HashMap<>();
    /**
     * Window in ms during which a repeated pull, fetch or forward of the same id is suppressed,
     * and the age past which the timer drops those records.
     */
    private final long syncTimeout;
    /**
     * Ticket operation id to the time it was last pulled from a trusted host.
     */
    private final Map<Bytes, Long> pullingTickets = new HashMap<>();
    /**
     * Keyspace, collection, operation id, then the host it was asked from, mapping to the request
     * time; fetchingTickets below has the same shape for ticket ids.
     */
    private final Map<String, Map<String, Map<Bytes, Map<Host, Long>>>> fetchingOps = new HashMap<>();
    private final Map<String, Map<String, Map<Bytes, Map<Host, Long>>>> fetchingTickets = new HashMap<>();
    /**
     * False-positive probability used when building the pending-id Bloom filters sent with
     * SyncHeadsMessage.
     */
    private final double bloomFilterFPP;
    private final Random rnd = new Random();
    /**
     * Period of the garbage collection timer, and the age bound handed to KeySpace.garbageCollect.
     */
    private final long gcTimeout;

    /**
     * The storage singleton is created before any handler is registered, with its file defaulting
     * to the peer's port, e.g. port 8000 gives "8000.db", so peers on one machine use separate
     * files. Trusted keys and hosts are read here, so a bad folder or host entry fails
     * construction. Network message handlers are registered later, when a channel becomes
     * available, not here.
     */
    public ByzMetadata(Properties properties, PeerCryptoProfile profile, short clientOrServerProtocol, boolean iAmTrusted) throws HandlerRegistrationException, IOException {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        this.profile = profile;
        this.clientOrServerProtocol = clientOrServerProtocol;
        this.iAmTrusted = iAmTrusted;

        // Defaults are 1 ticket reply, 0.001 false-positive rate, 60000 ms GC period and 3000 ms
        // sync window; a malformed value throws NumberFormatException out of the constructor.
        numTicketReplies = Short.parseShort(properties.getProperty("ByzMetadata.NumTicketReplies", "1"));
        bloomFilterFPP = Double.parseDouble(properties.getProperty("ByzMetadata.BloomFilterFPP", "0.001"));
        gcTimeout = Long.parseLong(properties.getProperty("ByzMetadata.GCTimeout", "60000"));
        syncTimeout = Long.parseLong(properties.getProperty("ByzMetadata.SyncTimeout", "3000"));
        MapStorageDB.createInstance(Path.of(properties.getProperty("ByzMetadata.DB.Path",
                String.format("%d.db", profile.getPeer().getPort()))));

        loadTrusted(properties);

        subscribeNotification((short) 1,
                (notification, notifProtoID) -> uponChannelAvailableNotification((ChannelAvailableNotification) notification, notifProtoID));

        registerRequestHandler((short) 601,
                requestHandlerWithTimeTally((request, protoID) -> uponCreateKeySpaceRequest((CreateKeySpaceRequest) request, protoID)));
        registerRequestHandler((short) 602,
                requestHandlerWithTimeTally((request, protoID) -> uponCreateCollectionRequest((CreateCollectionRequest) request, protoID)));
        registerRequestHandler((short) 605,
                requestHandlerWithTimeTally((request, protoID) -> uponDeleteKeySpaceRequest((DeleteKeySpaceRequest) request, protoID)));
        registerRequestHandler((short) 604,
                requestHandlerWithTimeTally((request, protoID) -> uponDeleteCollectionRequest((DeleteCollectionRequest) request, protoID)));
        registerRequestHandler((short) 552,
                requestHandlerWithTimeTally((request, protoID) -> uponOperationRequest((PropagateEDOperationRequest) request, protoID)));
        registerRequestHandler((short) 551,
                requestHandlerWithTimeTally((request, protoID) -> uponSyncRequest((SyncRequest) request, protoID)));

        registerTimerHandler((short) 551,
                timerHandlerWithTimeTally((timer, timerId) -> uponGarbageCollectionTimer((GarbageCollectionTimer) timer, timerId)));
    }

    private void logElapsedTime(String tag, long elapsed) {
        logger.trace("{}: {}ms elapsed", tag, elapsed);
    }

    private <V extends ProtoRequest> RequestHandler<V> requestHandlerWithTimeTally(RequestHandler<V> handler) {
        // The choice is made once, when the handler is registered, so enabling trace afterwards
        // does not add timing to handlers that were already wrapped.
        if (logger.isTraceEnabled())
            return (request, protoID) -> {
                long start = System.currentTimeMillis();
                handler.uponRequest(request, protoID);
                long end = System.currentTimeMillis();
                logElapsedTime(request.getClass().getSimpleName(), end - start);
            };
        else
            return handler;
    }

    private <V extends ProtoTimer> TimerHandler<V> timerHandlerWithTimeTally(TimerHandler<V> handler) {
        // Wrapping depends on debug being enabled at registration time, while logElapsedTime
        // writes the elapsed time at trace level.
        if (logger.isDebugEnabled())
            return (timer, timerId) -> {
                long start = System.currentTimeMillis();
                handler.uponTimer(timer, timerId);
                long end = System.currentTimeMillis();
                logElapsedTime(timer.getClass().getSimpleName(), end - start);
            };
        else
            return handler;
    }

    /**
     * Every file in the folder is loaded as a public key. The folder must exist and be a readable
     * directory, otherwise IllegalArgumentException is thrown. ByzMetadata.TrustedHosts is a
     * comma-separated list of host:port entries such as "hostA:8000,hostB:8000", with each port
     * parsed as an int.
     */
    private void loadTrusted(Properties properties) throws IOException {
        // Relative paths, including the default "trusted", resolve against the process working
        // directory.
        Path folderPath = Path.of(properties.getProperty("ByzMetadata.TrustedCertificates", "trusted"));

        if (Files.isDirectory(folderPath) && Files.exists(folderPath) && Files.isReadable(folderPath))
            try (var stream = Files.list(folderPath)) {
                stream.forEach(certPath -> {
                    var key = CryptoFunctions.IO.loadPublicKey(certPath);
                    trustedPubKeys.add(key);
                });
            }

        else
            throw new IllegalArgumentException("Trusted certificates folder path is invalid");

        var hostsStr = properties.getProperty("ByzMetadata.TrustedHosts");
        // With the property unset, trustedHosts stays empty and no ticket pull is ever sent. Each
        // entry is split at ":", so an entry without a port throws ArrayIndexOutOfBoundsException.
        // getByName resolves names immediately, and an unresolvable one throws
        // UnknownHostException, an IOException, out of the constructor.
        if (hostsStr != null)
        for (var str : hostsStr.split(",")) {
            var strParts = str.split(":");
            var addr = InetAddress.getByName(strParts[0]);
            var port = Integer.parseInt(strParts[1]);
            trustedHosts.add(new Host(addr, port));
        }

    }

    @Override
    public void init(Properties properties) {
        logger.info("Initializing ByzMetadata Protocol");
        // The first sweep runs gcTimeout ms after init and then every gcTimeout ms; with the
        // default of 60000, that is once a minute.
        this.setupPeriodicTimer(new GarbageCollectionTimer(), gcTimeout, gcTimeout);
    }

    private void uponChannelAvailableNotification(ChannelAvailableNotification event, short protoID) {
        int channelId = event.getChannelID();

        // Serializers and handlers are attached per channel as it is announced, so messages are
        // handled only on channels announced by this notification. A registration failure is only
        // logged, which leaves the channel partly wired.
        this.registerSharedChannel(channelId);
        this.registerMessageSerializer(channelId, (short) 551, RemoteOperationMessage.serializer);
        this.registerMessageSerializer(channelId, (short) 552, TicketMessage.serializer);
        this.registerMessageSerializer(channelId, (short) 553, TicketPullMessage.serializer);
        this.registerMessageSerializer(channelId, (short) 554, SyncHeadsMessage.serializer);
        this.registerMessageSerializer(channelId, (short) 555, SyncMsgsMessage.serializer);
        this.registerMessageSerializer(channelId, (short) 556, SyncNeedsMessage.serializer);

        try {
            this.registerMessageHandler(channelId, (short) 551,
                    messageHandlerWithTimeTally((msg, from, sourceProto, msgChannelId) -> uponRemoteOperationMessage((RemoteOperationMessage) msg, from, sourceProto, msgChannelId)));
            this.registerMessageHandler(channelId, (short) 552,
                    messageHandlerWithTimeTally((msg, from, sourceProto, msgChannelId) -> uponTicketMessage((TicketMessage) msg, from, sourceProto, msgChannelId)));
            this.registerMessageHandler(channelId, (short) 553,
                    messageHandlerWithTimeTally((msg, from, sourceProto, msgChannelId) -> uponTicketPullMessage((TicketPullMessage) msg, from, sourceProto, msgChannelId)));
            this.registerMessageHandler(channelId, (short) 554,
                    messageHandlerWithTimeTally((msg, from, sourceProto, msgChannelId) -> uponSyncHeadsMessage((SyncHeadsMessage) msg, from, sourceProto, msgChannelId)));
            this.registerMessageHandler(channelId, (short) 555,
                    messageHandlerWithTimeTally((msg, from, sourceProto, msgChannelId) -> uponSyncMsgsMessage((SyncMsgsMessage) msg, from, sourceProto, msgChannelId)));
            this.registerMessageHandler(channelId, (short) 556,
                    messageHandlerWithTimeTally((msg, from, sourceProto, msgChannelId) -> uponSyncNeedsMessage((SyncNeedsMessage) msg, from, sourceProto, msgChannelId)));

            this.registerChannelEventHandler(channelId, (short) 3, (connEvent, connChannelId) -> uponOutConnectionDown((OutConnectionDown) connEvent, connChannelId));
            this.registerChannelEventHandler(channelId, (short) 4, (connEvent, connChannelId) -> uponOutConnectionFailed((OutConnectionFailed<?>) connEvent, connChannelId));
            this.registerChannelEventHandler(channelId, (short) 1, (connEvent, connChannelId) -> uponInConnectionDown((InConnectionDown) connEvent, connChannelId));
        } catch (HandlerRegistrationException e) {
            logger.fatal(e);
        }
    }

    private <V extends ProtoMessage> MessageInHandler<V> messageHandlerWithTimeTally(MessageInHandler<V> handler) {
        // Like the request wrapper, timing is decided once at registration time from the debug
        // level.
        if (logger.isDebugEnabled())
            return (msg, host, protoId, channelId) -> {
                long start = System.currentTimeMillis();
                handler.receive(msg, host, protoId, channelId);
                long end = System.currentTimeMillis();
                logElapsedTime(msg.getClass().getSimpleName(), end - start);
            };
        else
            return handler;
    }

    private void uponCreateKeySpaceRequest(CreateKeySpaceRequest request, short protoID) {
        // A duplicate request is refused with CONFLICT, and the existing keyspace and its
        // collections are left untouched.
        if (keySpaces.containsKey(request.getKeySpace())) {
            logger.error("CreateKeySpaceRequest: KeySpace {} already exists", request.getKeySpace());
            sendReply(new CreateKeySpaceReply(request.getKeySpace(), CommonOperationStatus.CONFLICT), protoID);
            return;
        }

        KeySpace keySpace;

        // protoID is handed to the keyspace; handleExecuteResult later sends late
        // CreateCollectionReply messages to keySpace.getAssociatedProtocol().
        if (iAmTrusted)
            keySpace = new TrustedKeySpace(request.getKeySpace(), numTicketReplies, protoID);
        else
            keySpace = new KeySpace(request.getKeySpace(), numTicketReplies, protoID);

        keySpaces.put(request.getKeySpace(), keySpace);
        logger.info("CreateKeySpaceRequest: KeySpace {} created", request.getKeySpace());

        sendReply(new CreateKeySpaceReply(request.getKeySpace(), CommonOperationStatus.OK), protoID);
    }

    private void uponCreateCollectionRequest(CreateCollectionRequest request, short protoID) {
        var keySpace = keySpaces.get(request.getKeySpace());

        if (keySpace == null) {
            logger.error("CreateCollectionRequest: KeySpace {} does not exist", request.getKeySpace());
            sendReply(new CreateCollectionReply(request.getKeySpace(), request.getCollection(), CommonOperationStatus.NOT_FOUND), protoID);
            return;
        }

        if (keySpace.containsCollection(request.getCollection())) {
            logger.error("CreateCollectionRequest: Collection {} already exists in KeySpace {}", request.getCollection(), request.getKeySpace());
            sendReply(new CreateCollectionReply(request.getKeySpace(), request.getCollection(), CommonOperationStatus.CONFLICT), protoID);
            return;
        }

        // The subscription is made before the collection is created, so operations propagated on
        // the topic can arrive while the new collection is still pending.
        sendRequest(new SubscriptionRequest(keySpace.getTopic(request.getCollection()).toString()), clientOrServerProtocol);
        NewCollectionResult res = keySpace.createCollection(request.getCollection());

        // A copy, so merging the execute results' missing tickets below leaves the map held by the
        // result unchanged.
        var neededTickets = new HashMap<>(res.getNeededTickets());
        for (var eRes : res.getExecuteResults()) {
            handleExecuteResult(eRes, keySpace);
            // The missing tickets of each execute result are merged into a copy of the map
            // returned by getNeededTickets, so a single pull covers all of them.
            eRes.getMissingTickets().forEach((k, v) -> neededTickets.computeIfAbsent(k, kName -> new HashSet<>()).addAll(v));
        }

        // There are three outcomes. If the collection is pending, every needed ticket is pulled
        // and no reply is sent yet. If it is ready with no execute results, OK is replied now.
        // Otherwise nothing is sent here, because handleExecuteResult above already replied for
        // each collection in getNewCollectionExecutedOperations.
        if (res.isPending()) {
            logger.info("CreateCollectionRequest: Collection {} pending in KeySpace {}", request.getCollection(), request.getKeySpace());
            pullTickets(request.getClass().getSimpleName(), request.getKeySpace(), neededTickets);
        } else if (res.getExecuteResults().isEmpty()) {
            logger.info("CreateCollectionRequest: Collection {} created in KeySpace {}", request.getCollection(), request.getKeySpace());
            sendReply(new CreateCollectionReply(request.getKeySpace(), request.getCollection(), CommonOperationStatus.OK), protoID);
        }
        // The collection is now replicated, so its ticket fetch records are dropped;
        // processReceivedTickets ignores tickets of replicated collections anyway.
        fetchingTickets.getOrDefault(request.getKeySpace(), Collections.emptyMap()).remove(request.getCollection());
    }

    /**
     * An unknown keyspace or collection, a pending collection or a non-PayloadOperation is only
     * logged, and no reply is sent to the caller.
     */
    private void uponOperationRequest(PropagateEDOperationRequest request, short protoID) {
        KeySpace keySpace = keySpaces.get(request.getKeySpace());

        if (keySpace == null) {
            logger.error("ExecuteRequest: KeySpace {} does not exist", request.getKeySpace());
            return;
        }

        if (!keySpace.containsCollection(request.getCollection())) {
            logger.error("ExecuteRequest: Collection {} does not exist in KeySpace {}", request.getCollection(), request.getKeySpace());
            return;
        }

        if (keySpace.isPendingCollection(request.getCollection())) {
            logger.error("ExecuteRequest: Collection {} is still pending in KeySpace {}", request.getCollection(), request.getKeySpace());
            return;
        }

        try {
            PayloadOperation payloadOp = (PayloadOperation) request.getOperation();
            // A one-element array lets either lambda of ifPresentOrElse store the result, since a
            // lambda cannot assign a local variable.
            OpWithLabel[] res = new OpWithLabel[1];

            // With explicit dependency ids the operation is built on them; otherwise the overload
            // without ids is used. Both sign with this peer's key pair.
            request.getDependenciesIds().ifPresentOrElse(
                    deps -> res[0] = keySpace.executeLocalOperation(request.getCollection(),
                            new OpPayload(payloadOp.getOperationType(), payloadOp.getPayload()), deps, profile.getPublicKey(), profile.getPrivateKey()),
                    () -> res[0] = keySpace.executeLocalOperation(request.getCollection(),
                            new OpPayload(payloadOp.getOperationType(), payloadOp.getPayload()), profile.getPublicKey(), profile.getPrivateKey()));

            Operation op = res[0].getOperation();
            RemoteOperationMessage remoteOp = new RemoteOperationMessage(op);

            // Tickets are generated and forwarded before the operation is propagated; the caller
            // then gets OK with the operation id and its label.
            generateAndDisseminateAssociatedTickets(op, keySpace);
            sendRequest(new PropagateRequest(remoteOp, keySpace.getTopic(request.getCollection()).toString()), clientOrServerProtocol);
            sendReply(new ExecuteLabeledOperationReply(CommonOperationStatus.OK, request.getKeySpace(), request.getCollection(), op.getId(), payloadOp, res[0].getLabel()), protoID);
            logger.info("ExecuteRequest: Local operation {} of {}:{} executed, deps: {}", op.getId(), request.getKeySpace(), request.getCollection(), op.getDependencies());
        } catch (ClassCastException e) {
            logger.error("ExecuteRequest: Unhandled operation class: {}", request.getOperation().getClass());
        }
    }

    private void uponDeleteKeySpaceRequest(DeleteKeySpaceRequest request, short protoID) {
        // The keyspace is removed first, and the removed object is used to unsubscribe each of its
        // subscribed collections.
        var removed = keySpaces.remove(request.getKeySpace());

        if (removed == null) {
            logger.error("DeleteKeySpaceRequest: KeySpace {} does not exist", request.getKeySpace());
            sendReply(new DeleteKeySpaceReply(request.getKeySpace(), CommonOperationStatus.NOT_FOUND), protoID);
            return;
        }
        for (String collection : removed.getSubscribedCollections())
            sendRequest(new UnsubscriptionRequest(removed.getTopic(collection).toString()), clientOrServerProtocol);

        logger.info("DeleteKeySpaceRequest: KeySpace {} deleted", request.getKeySpace());

        sendReply(new DeleteKeySpaceReply(request.getKeySpace(), CommonOperationStatus.OK), protoID);
        // Per-keyspace bookkeeping is dropped after the reply; pull timestamps in pullingTickets
        // are flat and stay until the timer expires them.
        disseminatedTickets.remove(request.getKeySpace());
        fetchingOps.remove(request.getKeySpace());
        fetchingTickets.remove(request.getKeySpace());
    }

    private void uponDeleteCollectionRequest(DeleteCollectionRequest request, short protoID) {
        var keySpace = keySpaces.get(request.getKeySpace());

        if (keySpace == null) {
            logger.error("DeleteCollectionRequest: KeySpace {} does not exist", request.getKeySpace());
            sendReply(new DeleteCollectionReply(request.getKeySpace(), request.getCollection(), CommonOperationStatus.NOT_FOUND, "KeySpace"), protoID);
            return;
        }

        if (!keySpace.containsCollection(request.getCollection())) {
            logger.error("DeleteCollectionRequest: Collection {} does not exist in KeySpace {}", request.getCollection(), request.getKeySpace());
            sendReply(new DeleteCollectionReply(request.getKeySpace(), request.getCollection(), CommonOperationStatus.NOT_FOUND, "Collection"), protoID);
            return;
        }

        // Unsubscribes before removing, the reverse of the creation order.
        sendRequest(new UnsubscriptionRequest(keySpace.getTopic(request.getCollection()).toString()), clientOrServerProtocol);

        // Removing a collection can still yield execute results. Each one is handled and its
        // missing tickets are pulled after the OK reply has gone out.
        var res = keySpace.removeCollection(request.getCollection());

        logger.info("DeleteCollectionRequest: Collection {} deleted from KeySpace {}", request.getCollection(), request.getKeySpace());
        sendReply(new DeleteCollectionReply(request.getKeySpace(), request.getCollection(), CommonOperationStatus.OK), protoID);
        for (var eRes : res.getExecuteResults()) {
            handleExecuteResult(eRes, keySpace);
            pullTickets(request.getClass().getSimpleName(), request.getKeySpace(), eRes.getMissingTickets());
        }
        // Operation fetch records for the collection are dropped, since processReceivedOperations
        // skips operations of collections not replicated here.
        fetchingOps.getOrDefault(request.getKeySpace(), Collections.emptyMap()).remove(request.getCollection());
    }

    private void uponSyncRequest(SyncRequest request, short protoID) {
        // A topic gives a single-topic sync. Without one, other-topic heads give a full sync that
        // carries them, and otherwise a plain full sync runs.
        request.getTopic().ifPresentOrElse(t ->
                        doSync(request.getHost(), Topic.fromString(t)),
                () -> request.getOtherTopicHeads().ifPresentOrElse(otHeads ->
                        doSync(request.getHost(), otHeads), () ->
                        doSync(request.getHost())));
    }

    /**
     * Connection events are only traced; no state changes, and fetch records for that host simply
     * expire through the timer.
     */
    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        logger.trace("OutConnectionDown: Host {} is down channel {}", event.getNode(), channelId);
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        logger.trace("InConnectionDown: Host {} is down channel {}", event.getNode(), channelId);
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        logger.trace("OutConnectionFailed: Failed connection to host {} channel {}", event.getNode(), channelId);
    }

    private void uponRemoteOperationMessage(RemoteOperationMessage msg, Host from, short sourceProto, int channelId) {
        Operation op = msg.getOperation();
        Topic topic = op.getTopic();
        KeySpace keySpace = keySpaces.get(topic.keyspace());

        // Operations for topics not replicated here are dropped before any signature work.
        if (isTopicNotReplicated(msg.getClass().getSimpleName(), keySpace, topic))
            return;

        // Checked before signature validation, so copies of one operation arriving from several
        // neighbours are dropped without verifying them again.
        if (keySpace.containsOperation(topic.collection(), op.getId())) {
            logger.trace("RemoteOperationMessage: Operation {} already exists", msg.getOperation().getId());
            return;
        }

        if (invalidMessage(msg.getClass().getSimpleName(), op, from))
            return;

        logger.debug("RemoteOperationMessage: Operation {} of {}:{} received. deps: {}", op.getId(), topic.keyspace(), topic.collection(), op.getDependencies());

        // The operation's tickets and the operation itself are forwarded on the topic, excluding
        // the sender, before local execution. Forwarding therefore does not wait for local
        // dependencies to be satisfied.
        disseminateAssociatedTickets(op, keySpace, Collections.emptySet());
        sendRequest(new PropagateRequest(msg, keySpace.getTopic(topic.collection()).toString(), Set.of(from)), clientOrServerProtocol);
        var res = keySpace.executeRemoteOperation(op);
        handleExecuteResult(res, keySpace);
        // Tickets the execution still lacks are pulled; then the operation's fetch records are
        // cleared, since it has arrived.
        pullTickets(msg.getClass().getSimpleName(), topic.keyspace(), res.getMissingTickets());
        removeFetching(op);
    }

    private void uponTicketMessage(TicketMessage msg, Host from, short sourceProto, int channelId) {
        Ticket ticket = msg.getTicket();
        Topic topic = ticket.getOpTopic();
        KeySpace keySpace = keySpaces.get(topic.keyspace());

        // The check uses the collection the ticket travelled on, not the ticket operation's own
        // collection, because tickets ride on topics this peer replicates.
        if (keySpace == null || !keySpace.containsCollection(msg.getPropagatedCollection())) {
            logger.trace("TicketMessage: KeySpace {} or Collection {} does not exist", topic.keyspace(), topic.collection());
            return;
        }

        if (invalidMessage(msg.getClass().getSimpleName(), ticket, from))
            return;

        // Forwarded before the presence check; only shouldDisseminateTicket bounds repeated
        // forwarding, per issuer and up to numTicketReplies.
        tryDisseminateTicket(msg, keySpace, Set.of(from));

        if (keySpace.isTicketPresentOrFulfilled(ticket)) {
            logger.trace("TicketMessage: Ticket {} already exists or is unneeded", ticket.getOpId());
            return;
        }

        // The ticket is stored only when its operation's collection is not replicated here; for a
        // replicated collection it is forwarded but not kept.
        if (!keySpace.containsCollection(topic.collection())) {
            logger.debug("TicketMessage: Ticket {} of {}:{} received. deps: {}", ticket.getOpId(), topic.keyspace(), topic.collection(), ticket.getLastDepsPerCollection());
            ExecuteResult res = keySpace.addTicket(ticket);
            handleExecuteResult(res, keySpace);
            pullTickets(msg.getClass().getSimpleName(), topic.keyspace(), res.getMissingTickets());
            removeFetching(ticket);
        }
    }

    private void uponTicketPullMessage(TicketPullMessage msg, Host from, short sourceProto, int channelId) {
        if (invalidMessage(msg.getClass().getSimpleName(), msg, msg.getSender(), from, msg.getDestination()))
            return;

        logger.debug("TicketPullMessage: Received from {}: {}", from, msg.getNeededTicketIds());

        // The answer holds tickets only. Keyspaces not held here are skipped, and an empty answer
        // is only logged by sendSyncMsgs.
        HashSet<Ticket> tickets = new HashSet<>();
        msg.getNeededTicketIds().forEach((kName, kNeededIds) -> {
            var keySpace = keySpaces.get(kName);
            if (keySpace == null)
                return;

            kNeededIds.forEach((coll, ids) -> tickets.addAll(keySpace.fetchTickets(coll, ids)));
        });

        sendSyncMsgs(msg.getClass().getSimpleName(), Collections.emptySet(), tickets, from);
    }

    /**
     * For each keyspace both peers hold, heads unknown here are recorded to be requested.
     * Collections the sender marks pending receive this peer's whole DAG, and the others receive
     * the successors of their known heads. Tickets the sender likely has are then pruned before
     * the answer.
     */
    private void uponSyncHeadsMessage(SyncHeadsMessage msg, Host from, short sourceProto, int channelId) {
        if (invalidMessage(msg.getClass().getSimpleName(), msg, msg.getSender(), from, msg.getDestination()))
            return;

        logger.debug("SyncHeadsMessage: Received from {}: {}", from, msg.getHeads());

        Set<Operation> ops = new HashSet<>();
        Set<Ticket> associatedTickets = new HashSet<>();
        Map<String, Map<String, Set<Bytes>>> missingHeads = new HashMap<>();

        msg.getHeads().forEach((kName, kHeads) -> {
            KeySpace keySpace = keySpaces.get(kName);

            if (keySpace == null)
                return;

            // A copy, because processMissingOrPendingReceivedKHeads removes pending collections
            // from it.
            Set<String> commonCollections = new HashSet<>(Sets.intersection(kHeads.keySet(), keySpace.getSubscribedCollections()));

            if (commonCollections.isEmpty())
                return;

            Set<Operation> kOps = new HashSet<>();
            Set<Ticket> kTickets = new HashSet<>();
            Set<Bytes> startsNonPending = new HashSet<>();

            boolean kHeadsMissing = processMissingOrPendingReceivedKHeads(keySpace, kHeads, commonCollections,
                    missingHeads, kOps, kTickets, startsNonPending);

            calculateKHeadsSuccessors(keySpace, commonCollections, kOps, kTickets, kHeadsMissing, startsNonPending);

            ops.addAll(kOps);
            associatedTickets.addAll(kTickets);
        });

        msg.getPendingFilter().ifPresentOrElse(filter -> removeIfUnnecessary(ops, associatedTickets, filter, msg.getHeads()), // sender sent its pending ids: also drop what it probably already holds
                () -> removeIfUnnecessary(associatedTickets, msg.getHeads())); // otherwise drop only tickets for collections the sender replicates

        sendSyncMsgs(msg.getClass().getSimpleName(), ops, associatedTickets, from);
        // Heads the sender reported that are not executed here are requested back from it.
        if (!missingHeads.isEmpty())
            sendNeedsMissingIds(msg.getClass().getSimpleName(), missingHeads, from);

        if (!msg.isNewNeighborSync()) // outside the first sync round with a new neighbor, also process other topic heads
            processOtherTopicHeads(msg, from);
    }

    /**
     * Returns true when some non-pending collection reported heads not executed here. It removes
     * those ids from the received head set itself and records them in missingHeads. Collections
     * the sender marks pending get all their operations and tickets and leave commonCollections;
     * the remaining heads go to startsNonPending. Example: heads {a,b} with b unknown puts {b} in
     * missingHeads and {a} in startsNonPending, and returns true.
     */
    private boolean processMissingOrPendingReceivedKHeads(KeySpace keySpace, Map<String, Pair<Set<Bytes>, Boolean>> kHeads,
                                                          Set<String> commonCollections,
                                                          Map<String, Map<String, Set<Bytes>>> missingHeads,
                                                          Set<Operation> kOps, Set<Ticket> kTickets,
                                                          Set<Bytes> startsNonPending) {
        boolean kHeadsMissing = false;
        for (var entry : kHeads.entrySet()) {
            String collection = entry.getKey();

            // Collections the sender lists that this keyspace lacks are skipped here;
            // processOtherTopicHeads deals with them.
            if (!keySpace.containsCollection(collection))
                continue;

            Set<Bytes> heads = entry.getValue().getLeft();
            boolean isPending = entry.getValue().getRight();

            // A head counts as missing unless it is executed here, even if the operation is stored
            // but waiting on dependencies.
            Set<Bytes> missing = heads.stream().filter(h -> !keySpace.containsExecuted(h))
                    .collect(Collectors.toSet());

            if (!missing.isEmpty()) {
                missingHeads.computeIfAbsent(keySpace.getKeyspaceName(), k -> new HashMap<>())
                        .put(collection, missing);
                heads.removeAll(missing);
            }

            // the neighbor collection is pending so we should send all operations and tickets we have in our DAG
            if (isPending) {
                Collection<Operation> collOps = keySpace.fetchOperations(collection);
                addOpsAndAssociatedTickets(collOps, keySpace, kOps, kTickets);
                commonCollections.remove(collection);
            } else {
                startsNonPending.addAll(heads);
                if (!missing.isEmpty())
                    kHeadsMissing = true;
            }
        }
        return kHeadsMissing;
    }

    /**
     * Skips when no common collections remain, or when every reported head was missing and none is
     * known (startsNonPending empty while kHeadsMissing is true). With no heads reported and
     * nothing missing, operationsSince is still called with an empty start set; kHeadsMissing is
     * passed through to it.
     */
    private void calculateKHeadsSuccessors(KeySpace keySpace, Set<String> commonCollections, Set<Operation> kOps, Set<Ticket> kTickets, boolean kHeadsMissing, Set<Bytes> startsNonPending) {
        if (!commonCollections.isEmpty() && (!startsNonPending.isEmpty() || !kHeadsMissing)) {
            Set<Operation> succs = keySpace.operationsSince(startsNonPending, commonCollections, kHeadsMissing);
            addOpsAndAssociatedTickets(succs, keySpace, kOps, kTickets);
        }
    }

    private void addOpsAndAssociatedTickets(Collection<Operation> ops, KeySpace keySpace, Set<Operation> kOps, Set<Ticket> kTickets) {
        kOps.addAll(ops);
        kTickets.addAll(keySpace.fetchAssociatedTickets(ops));
    }

    /**
     * A Bloom filter never misses an inserted id but returns false positives at about
     * bloomFilterFPP. An operation the sender lacks is therefore occasionally withheld from this
     * answer.
     */
    private void removeIfUnnecessary(Set<Operation> ops, Set<Ticket> associatedTickets, BloomFilter<byte[]> pendingFilter, Map<String, Map<String, Pair<Set<Bytes>, Boolean>>> heads) {
        // operations that are probably already in pendingFilter can be removed
        ops.removeIf(op -> pendingFilter.mightContain(op.getId().array()));

        associatedTickets.removeIf(t ->
                (heads.containsKey(t.getOpTopic().keyspace()) && heads.getOrDefault(t.getOpTopic().keyspace(), Collections.emptyMap()).containsKey(t.getOpTopic().collection())) || // tickets for collections the sender replicates are not needed
                        (pendingFilter.mightContain(t.calculateTicketDiscriminator()))); // tickets that are probably in pendingFilter can be removed
    }

    /**
     * Without a filter, every operation is kept, and tickets are dropped only for collections
     * listed in the sender's heads, pending or not.
     */
    private void removeIfUnnecessary(Set<Ticket> associatedTickets, Map<String, Map<String, Pair<Set<Bytes>, Boolean>>> heads) {
        associatedTickets.removeIf(t ->
                (heads.containsKey(t.getOpTopic().keyspace()) && heads.getOrDefault(t.getOpTopic().keyspace(), Collections.emptyMap()).containsKey(t.getOpTopic().collection())));
    }

    private void uponSyncMsgsMessage(SyncMsgsMessage msg, Host from, short sourceProto, int channelId) {
        if (invalidMessage(msg.getClass().getSimpleName(), msg, msg.getSender(), from, msg.getDestination()))
            return;

        logger.debug("SyncMsgsMessage: Received from {}: {} ops {} tickets", from, msg.getOperations().size(), msg.getTickets().size());

        var toResolve = new HashMap<String, Map<String, Set<Bytes>>>(); // ids of received messages that still have to be checked for execution
        var newMsgsDiscoveredTopics = new HashSet<Topic>();
        var pendingCollections = new HashMap<String, Set<String>>(); // collections per keyspace touched while processing this message
        var missingTickets = new HashMap<String, Map<String, Set<Bytes>>>();

        // Tickets are processed before operations, so pendingCollections and
        // newMsgsDiscoveredTopics filled by ticket execution are already visible when operations
        // are handled.
        processReceivedTickets(msg.getTickets(), from, newMsgsDiscoveredTopics, pendingCollections,
                missingTickets, toResolve);

        processReceivedOperations(msg.getOperations(), from, newMsgsDiscoveredTopics, pendingCollections,
                missingTickets, toResolve);

        // One pull covers the missing tickets collected by both passes.
        pullTickets(msg.getClass().getSimpleName(), missingTickets);

        // keySpaces.get is non-null here, because ids enter toResolve only when their keyspace
        // existed. Ids executed by now are removed, then empty collections and keyspaces, leaving
        // only ids still waiting for dependencies.
        toResolve.forEach((k, kIds) -> {
            var keySpace = keySpaces.get(k);
            kIds.forEach((c, cIds) -> cIds.removeIf(keySpace::containsExecuted));
            kIds.values().removeIf(Set::isEmpty);
        });
        toResolve.values().removeIf(Map::isEmpty);

        // A discovered topic whose collection is still pending adds its keyspace here, so a needs
        // request goes out even when every received id was resolved.
        var stillPendingKeyspaces = newMsgsDiscoveredTopics.stream()
                .filter(topic -> keySpaces.get(topic.keyspace()).isPendingCollection(topic.collection()))
                .map(Topic::keyspace).collect(Collectors.toSet());

        // When anything remains unresolved or pending, only the needs request is sent. SyncResult
        // fires only once every received id has executed and no discovered collection is pending.
        if (!toResolve.isEmpty() || !stillPendingKeyspaces.isEmpty()) {
            logger.debug("SyncMsgsMessage: Unresolved tickets and operations: {}", toResolve);
            sendNeedsMissingIds(msg.getClass().getSimpleName(), toResolve, stillPendingKeyspaces, from);
        } else if (!newMsgsDiscoveredTopics.isEmpty()) {
            logger.info("SyncMsgsMessage: New messages discovered from {} of topics: {}", from, newMsgsDiscoveredTopics);
            triggerNotification(new SyncResult(newMsgsDiscoveredTopics.stream()
                    .map(Topic::toString).collect(Collectors.toSet())));
        }
    }

    /**
     * Tickets matter only for collections not replicated here. They are skipped when the keyspace
     * is missing, the collection is replicated, or the operation has already executed.
     */
    private void processReceivedTickets(Set<Ticket> tickets, Host from, Set<Topic> newMsgsDiscoveredTopics,
                                        Map<String, Set<String>> pendingCollections,
                                        Map<String, Map<String, Set<Bytes>>> missingTickets,
                                        Map<String, Map<String, Set<Bytes>>> toResolve) {

        for (var ticket : tickets) {
            var topic = ticket.getOpTopic();
            var keySpace = keySpaces.get(topic.keyspace());

            if (keySpace == null || keySpace.containsCollection(topic.collection()) || keySpace.containsExecuted(ticket.getOpId()))
                continue;

            // A ticket already present or fulfilled is not added again, but it still goes into
            // toResolve below.
            if (!keySpace.isTicketPresentOrFulfilled(ticket)) {
                logger.debug("SyncMsgsMessage: Ticket {} received. deps: {}", ticket.getOpId(), ticket.getLastDepsPerCollection());
                var res = keySpace.addTicket(ticket);
                handleExecuteResult(res, keySpace);

                res.getMissingTickets().forEach((coll, ids) ->
                        missingTickets.computeIfAbsent(topic.keyspace(), k -> new HashMap<>())
                                .computeIfAbsent(coll, k -> new HashSet<>()).addAll(ids));

                // Collections that caught up through this ticket join pendingCollections; their
                // operations were already delivered by handleExecuteResult.
                if (!res.getNewCollectionExecutedOperations().isEmpty())
                    pendingCollections.computeIfAbsent(topic.keyspace(), k -> new HashSet<>())
                        .addAll(res.getNewCollectionExecutedOperations().keySet());

                res.getExecutedOperations().stream()
                        .filter(opL -> !pendingCollections.getOrDefault(keySpace.getKeyspaceName(), Collections.emptySet())
                                .contains(opL.getOperation().getTopic().collection())) // the operation being executed has a pending collection so it does not count
                        .forEach(opL -> {
                            newMsgsDiscoveredTopics.add(opL.getOperation().getTopic());
                            disseminateAssociatedTickets(opL.getOperation(), keySpace, Set.of(from)); // propagate tickets from executed operations
                        });
                removeFetching(ticket);
            }

            // Each ticket past the first check is queued, whether it was added now or earlier;
            // uponSyncMsgsMessage drops it once its operation has executed.
            toResolve.computeIfAbsent(topic.keyspace(), k -> new HashMap<>())
                    .computeIfAbsent(topic.collection(), k -> new HashSet<>())
                    .add(ticket.getOpId());
        }
    }

    private void processReceivedOperations(Set<Operation> operations, Host from, Set<Topic> newMsgsDiscoveredTopics,
                                           Map<String, Set<String>> pendingCollections,
                                           Map<String, Map<String, Set<Bytes>>> missingTickets,
                                           Map<String, Map<String, Set<Bytes>>> toResolve) {

        for (var op : operations) {
            var topic = op.getTopic();
            var keySpace = keySpaces.get(topic.keyspace());

            // isTopicNotReplicated is true whenever keySpace is null, so the short-circuit reaches
            // containsExecuted only with a non-null keyspace.
            if (isTopicNotReplicated("SyncMsgsMessage", keySpace, topic) || keySpace.containsExecuted(op.getId()))
                continue;

            if (!keySpace.containsOperation(topic.collection(), op.getId())) {
                logger.debug("SyncMsgsMessage: Operation {} received. deps {}", op.getId(), op.getDependencies());

                // For an established collection, the operation's tickets and the operation are
                // forwarded on its topic, and the collection is marked so the topic counts as
                // discovered. Operations of a pending collection are executed but not forwarded.
                // They count as discovered only if a ticket earlier in this message made that
                // collection catch up.
                if (!keySpace.isPendingCollection(topic.collection())) {
                    disseminateAssociatedTickets(op, keySpace, Set.of(from));
                    sendRequest(new PropagateRequest(new RemoteOperationMessage(op), keySpace.getTopic(topic.collection()).toString()), clientOrServerProtocol);

                    pendingCollections.computeIfAbsent(topic.keyspace(), k -> new HashSet<>()).add(topic.collection());
                }

                if (pendingCollections.getOrDefault(topic.keyspace(), Collections.emptySet()).contains(topic.collection()))
                    newMsgsDiscoveredTopics.add(topic);

                var res = keySpace.executeRemoteOperation(op);
                handleExecuteResult(res, keySpace);

                res.getMissingTickets().forEach((coll, ids) ->
                        missingTickets.computeIfAbsent(topic.keyspace(), k -> new HashMap<>())
                                .computeIfAbsent(coll, k -> new HashSet<>()).addAll(ids));

                removeFetching(op);
            }
            // Each operation past the skip check is queued, even if already in the DAG, so
            // unexecuted ones lead to a needs request.
            toResolve.computeIfAbsent(topic.keyspace(), k -> new HashMap<>())
                    .computeIfAbsent(topic.collection(), k -> new HashSet<>())
                    .add(op.getId());
        }
    }

    /**
     * Each pair's boolean picks what is returned: true fetches operations by id from that
     * collection, false fetches tickets. Unknown keyspaces are skipped.
     */
    private void uponSyncNeedsMessage(SyncNeedsMessage msg, Host from, short sourceProto, int channelId) {
        if (invalidMessage(msg.getClass().getSimpleName(), msg, msg.getSender(), from, msg.getDestination()))
            return;

        logger.debug("SyncNeedsMessage: Received from {}: {}", from, msg.getNeededIds());

        HashSet<Operation> ops = new HashSet<>();
        HashSet<Ticket> tickets = new HashSet<>();

        msg.getNeededIds().forEach((kName, kNeededIds) -> {
            var keySpace = keySpaces.get(kName);
            if (keySpace == null)
                return;

            kNeededIds.forEach((coll, p) -> {
                boolean isSubscribed = p.getLeft();
                Set<Bytes> cNeededIds = p.getRight();

                if (isSubscribed)
                    ops.addAll(keySpace.fetchOperations(Map.of(coll, cNeededIds)));
                else
                    tickets.addAll(keySpace.fetchTickets(coll, cNeededIds));
            });
        });

        sendSyncMsgs(msg.getClass().getSimpleName(), ops, tickets, from);
    }


    /**
     * Innermost timestamps older than syncTimeout are pruned first, then empty maps level by level
     * from the inside out, so maps emptied by the first pass go in the same run. Example with
     * syncTimeout 3000: a host entry stamped at 10000 is dropped by a sweep at 13001 or later, and
     * its id, collection and keyspace entries follow if nothing else remains.
     */
    private void uponGarbageCollectionTimer(GarbageCollectionTimer protoTimer, long timerId) {
        var now = System.currentTimeMillis();

        disseminatedTickets.values().forEach(m -> m.values().forEach(m2 -> m2.values().forEach(m3 -> m3.values().removeIf(t -> now - t > syncTimeout))));
        disseminatedTickets.values().forEach(m -> m.values().forEach(m2 -> m2.values().removeIf(Map::isEmpty)));
        disseminatedTickets.values().forEach(m -> m.values().removeIf(Map::isEmpty));
        disseminatedTickets.values().removeIf(Map::isEmpty);

        fetchingOps.values().forEach(m -> m.values().forEach(m2 -> m2.values().forEach(m3 -> m3.values().removeIf(t -> now - t > syncTimeout))));
        fetchingOps.values().forEach(m -> m.values().forEach(m2 -> m2.values().removeIf(Map::isEmpty)));
        fetchingOps.values().forEach(m -> m.values().removeIf(Map::isEmpty));
        fetchingOps.values().removeIf(Map::isEmpty);

        fetchingTickets.values().forEach(m -> m.values().forEach(m2 -> m2.values().forEach(m3 -> m3.values().removeIf(t -> now - t > syncTimeout))));
        fetchingTickets.values().forEach(m -> m.values().forEach(m2 -> m2.values().removeIf(Map::isEmpty)));
        fetchingTickets.values().forEach(m -> m.values().removeIf(Map::isEmpty));
        fetchingTickets.values().removeIf(Map::isEmpty);

        // pullingTickets is flat, so a single pass expires it.
        pullingTickets.values().removeIf(time -> now - time > syncTimeout);

        // Keyspaces are collected with gcTimeout, a separate bound from the syncTimeout used
        // above.
        keySpaces.values().forEach(k -> k.garbageCollect(now, gcTimeout));
    }

    /**
     * Builds, per keyspace, the ids to ask for through missingDependenciesIds. It drops ids
     * already requested from the same host within syncTimeout, records the rest as being fetched,
     * and sends one signed SyncNeedsMessage.
     */
    private void sendNeedsMissingIds(String tag, Map<String, Map<String, Set<Bytes>>> missingIds,
                                     Set<String> stillPendingKeyspaces, Host from) {
        HashMap<String, Map<String, Pair<Boolean, Set<Bytes>>>> neededIds = new HashMap<>(); // mapping is <keyspace name, <collection name, <is operation?, needed ids>>>

        missingIds.forEach((k, kIds) -> {
            stillPendingKeyspaces.remove(k); // already handled here, so it is not computed again below
            neededIds.put(k, keySpaces.get(k).missingDependenciesIds(kIds));
        });
        // Keyspaces that only have pending collections are queried with an empty id map.
        stillPendingKeyspaces.forEach(k -> neededIds.put(k, keySpaces.get(k).missingDependenciesIds(Collections.emptyMap())));

        // Example with syncTimeout 3000: an id asked of this host at 20000 is filtered out at
        // 22000 but asked again at 23000 or later.
        var now = System.currentTimeMillis();
        neededIds.forEach((k, m) -> m.forEach((c, p) -> p.getRight().removeIf(id -> isFetching(k, c, id, p.getLeft(), from, now)))); // remove ids that we are already fetching
        neededIds.values().forEach(m -> m.values().removeIf(p -> p.getRight().isEmpty())); // remove collections entries that are empty
        neededIds.values().removeIf(Map::isEmpty); // remove keyspace entries that are empty

        if (!neededIds.isEmpty()) {
            // Fetch records are written only when a message is actually sent.
            neededIds.forEach((k, m) -> m.forEach((c, p) -> p.getRight().forEach(id -> addFetching(k, c, id, p.getLeft(), from, now))));
            logger.debug("{}: Sending SyncNeedsMessage to {}: {} ", tag, from, neededIds);
            // Addressed to the requester and naming this peer as sender, which is what
            // invalidAddresses checks on receipt.
            signAndSendMessage(new SyncNeedsMessage(neededIds, from, profile.getPeer()), from);
        }
    }

    private void sendNeedsMissingIds(String tag, Map<String, Map<String, Set<Bytes>>> missingIds, Host from) {
        sendNeedsMissingIds(tag, missingIds, Collections.emptySet(), from);
    }

    /**
     * An empty answer is only logged, so the requester receives no message.
     */
    private void sendSyncMsgs(String tag, Set<Operation> ops, Set<Ticket> tickets, Host from) {
        if (ops.isEmpty() && tickets.isEmpty())
            logger.debug("{}: Nothing to send to {}", tag, from);
        else {
            logger.debug("{}: Sending {} operations and {} tickets to {}", tag, ops.size(), tickets.size(), from);
            signAndSendMessage(new SyncMsgsMessage(ops, tickets, from, profile.getPeer()), from);
        }
    }

    /**
     * Only the outer map is new; the inner maps and sets are the caller's and are filtered in
     * place by the other overload.
     */
    private void pullTickets(String tag, String keyspace, Map<String, Set<Bytes>> neededTickets) {
        pullTickets(tag, new HashMap<>(Map.of(keyspace, neededTickets)));
    }

    private void pullTickets(String tag, Map<String, Map<String, Set<Bytes>>> neededTickets) {
        if (neededTickets.isEmpty() || trustedHosts.isEmpty())
            return;

        // An id never pulled defaults to 0, so now minus 0 exceeds syncTimeout and the id stays.
        // With syncTimeout 3000, an id pulled at 10000 is skipped until 13000.
        var now = System.currentTimeMillis();

        neededTickets.values().forEach(m -> {
            m.values().forEach(s -> s.removeIf(id -> (now - pullingTickets.getOrDefault(id, 0L) < syncTimeout))); // prevent sending pull messages too quickly for the same ticket
            m.values().removeIf(Set::isEmpty);
        });
        neededTickets.values().removeIf(Map::isEmpty);

        if (neededTickets.isEmpty())
            return;

        // Only the first host of the sample drawn from trustedHosts with rnd receives the pull,
        // whatever numTicketReplies is; the emptiness check above guarantees there is one.
        Host pickedTrustedHost = (Host) Utils.sample(numTicketReplies, trustedHosts, rnd).iterator().next();

        logger.debug("{}: Pulling {} tickets from {}", tag, neededTickets.size(), pickedTrustedHost);
        signAndSendMessage(new TicketPullMessage(neededTickets, profile.getPeer(), pickedTrustedHost), pickedTrustedHost);
        // Pull times are recorded after sending, for every id left after filtering.
        neededTickets.values().forEach(m -> m.values().forEach(ids -> ids.forEach(id -> pullingTickets.put(id, now))));
    }

    /**
     * Logs suspicious operations, then notifies label updates. Next, for each collection that
     * caught up, it replies OK to the keyspace's associated protocol and delivers that
     * collection's operations, and finally it delivers the other executed operations. Every
     * delivered operation goes through ticket generation, which only acts on trusted peers.
     */
    private void handleExecuteResult(ExecuteResult res, KeySpace keySpace) {
        res.getSuspiciousOperations().forEach(op -> logger.warn("Suspicious operation {} of {}:{} deps: {}",
                op.getId(), op.getTopic().keyspace(), op.getTopic().collection(), op.getDependencies()));

        if (!res.getUpdatedLabels().isEmpty())
            triggerNotification(new LabelUpdateNotification(keySpace.getKeyspaceName(), res.getUpdatedLabels()));

        // deliver new operations and replies
        res.getNewCollectionExecutedOperations().forEach((collection, ops) -> {
            logger.warn("Up to date on new collection {} of {}", collection, keySpace.getKeyspaceName());
            sendReply(new CreateCollectionReply(keySpace.getKeyspaceName(), collection, CommonOperationStatus.OK), keySpace.getAssociatedProtocol());

            for (var opWithLabel : ops) {
                var op = opWithLabel.getOperation();
                triggerNotification(new DeliverLabeledOperationNotification(op.getPayload().opType(),
                        keySpace.getKeyspaceName(), op.getCollection(), op.getId(), op.getPayload().contentPayload(),
                        opWithLabel.getLabel()));

                logger.info("Executed new collection operation {} of {}:{} deps: {}",
                        op.getId(), op.getTopic().keyspace(), op.getTopic().collection(), op.getDependencies());
                generateAndDisseminateAssociatedTickets(op, keySpace);
            }
        });

        for (var opWithLabel : res.getExecutedOperations()) {
            var op = opWithLabel.getOperation();
            triggerNotification(new DeliverLabeledOperationNotification(op.getPayload().opType(),
                    keySpace.getKeyspaceName(), op.getCollection(), op.getId(), op.getPayload().contentPayload(),
                    opWithLabel.getLabel()));

            logger.info("Executed operation {} of {}:{} deps: {}",
                    op.getId(), op.getTopic().keyspace(), op.getTopic().collection(), op.getDependencies());
            generateAndDisseminateAssociatedTickets(op, keySpace);
        }
    }

    /**
     * Allows a forward only for a new issuer while fewer than numTicketReplies issuers are
     * recorded for this operation id and propagated collection. Example with numTicketReplies 2:
     * issuer A gives true, A again false, B true, and C false since two are recorded. Records
     * expire after syncTimeout, after which the same issuer can be forwarded again.
     */
    private boolean shouldDisseminateTicket(String propagatedCollection, Ticket ticket) {
        var idTickets = disseminatedTickets
                .computeIfAbsent(ticket.getOpTopic().keyspace(), k -> new HashMap<>())
                .computeIfAbsent(propagatedCollection, k -> new HashMap<>())
                .computeIfAbsent(ticket.getOpId(), d -> new HashMap<>());

        if (idTickets.size() >= numTicketReplies)
            return false;

        return idTickets.putIfAbsent(ticket.getIssuer(), System.currentTimeMillis()) == null;
    }

    /**
     * Tickets go out on the operation's own collection topic, skipping the hosts in except.
     */
    private void disseminateAssociatedTickets(Operation op, KeySpace keySpace, Set<Host> except) {
        Set<Ticket> tickets = keySpace.fetchAssociatedTickets(Set.of(op));
        for (var ticket : tickets)
            tryDisseminateTicket(ticket, op.getCollection(), keySpace, except);
    }

    /**
     * The cast holds because keyspaces are built as TrustedKeySpace whenever iAmTrusted is set.
     * After generation, every ticket associated with op is offered for dissemination with no host
     * excluded.
     */
    private void generateAndDisseminateAssociatedTickets(Operation op, KeySpace keySpace) {
        if (!iAmTrusted)
            return;
        var tickets = ((TrustedKeySpace) keySpace).generateAssociatedTickets(op, numTicketReplies,
                profile.getPublicKey(), profile.getPrivateKey());
        if (!tickets.isEmpty())
            logger.info("Generated tickets {}", tickets.stream().map(Ticket::getOpId).collect(Collectors.toSet()));
        disseminateAssociatedTickets(op, keySpace, Collections.emptySet());
    }

    /**
     * Forwards the received message unchanged, on the collection it travelled on.
     */
    private void tryDisseminateTicket(TicketMessage ticketMessage, KeySpace keySpace, Set<Host> except) {
        var ticket = ticketMessage.getTicket();

        if (shouldDisseminateTicket(ticketMessage.getPropagatedCollection(), ticket)) {
            logger.debug("Disseminating ticket {} in {}:{}", ticket.getOpId(), keySpace.getKeyspaceName(), ticketMessage.getPropagatedCollection());
            sendRequest(new PropagateRequest(ticketMessage, keySpace.getTopic(ticketMessage.getPropagatedCollection()).toString(), except), clientOrServerProtocol);
        }
    }

    private void tryDisseminateTicket(Ticket ticket, String collectionToPropagate, KeySpace keySpace, Set<Host> except) {
        if (shouldDisseminateTicket(collectionToPropagate, ticket)) {
            logger.debug("Disseminating ticket {} in {}:{}", ticket.getOpId(), keySpace.getKeyspaceName(), collectionToPropagate);
            var msg = new TicketMessage(ticket, collectionToPropagate);
            sendRequest(new PropagateRequest(msg, keySpace.getTopic(collectionToPropagate).toString(), except), clientOrServerProtocol);
        }
    }

    /**
     * Returns null when there are no ids, so no filter is built; otherwise the filter is sized for
     * exactly ids.size() entries at bloomFilterFPP.
     */
    private BloomFilter<byte[]> createBloomFilter(Set<byte[]> ids) {
        if (ids.isEmpty())
            return null;

        BloomFilter<byte[]> bf = BloomFilter.create(Funnels.byteArrayFunnel(), ids.size(), bloomFilterFPP);
        ids.forEach(bf::put);
        return bf;
    }

    /**
     * Sends only this collection's heads, its pending flag and a filter of the keyspace's pending
     * ids. Returns quietly if the keyspace or collection was removed since the request was made.
     */
    private void doSync(Host host, Topic topic) {
        KeySpace keyspace = keySpaces.get(topic.keyspace());

        if (keyspace == null) {
            logger.warn("doSync (single topic): No longer replicating {}", topic.keyspace());
            return;
        }

        var collectionHeads = keyspace.getHeadsPerCollection().get(topic.collection());

        if (collectionHeads == null) {
            logger.debug("doSync (single topic): No longer replicating {}:{}", topic.keyspace(), topic.collection());
            return;
        }

        Set<byte[]> pendingIds = keyspace.pendingIds();

        logger.debug("doSync (single topic): Sending SyncHeadsMessage to {}, {} pending ids in filter, {}:{} heads: {}",
                host, pendingIds.size(), topic.keyspace(), topic.collection(), collectionHeads);
        signAndSendMessage(new SyncHeadsMessage(topic, collectionHeads, keyspace.isPendingCollection(topic.collection()),
                createBloomFilter(pendingIds), host, profile.getPeer()), host);
    }

    /**
     * Pending collections are sent with empty heads and the flag set, so the receiver ships its
     * whole DAG for them. Pending ids of all keyspaces share one filter, built anew for each host.
     * heads is non-empty whenever any keyspace exists, even one without collections.
     */
    private void doSync(Set<Host> hosts, Map<String, Map<Bytes, Set<Host>>> notSubscribedHeadsTopics) {
        HashSet<byte[]> pendingIds = new HashSet<>();
        HashMap<String, Map<String, Pair<Set<Bytes>, Boolean>>> heads = new HashMap<>();

        keySpaces.forEach((kName, keySpace) -> {
            heads.put(kName, keySpace.getHeadsPerCollection().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> {
                        if (keySpace.isPendingCollection(e.getKey()))
                            return Pair.of(Collections.emptySet(), true);
                        else
                            return Pair.of(e.getValue(), false);
                    })));
            pendingIds.addAll(keySpace.pendingIds());
        });

        HashMap<String, Map<String, Map<Bytes, Set<Host>>>> notSubscribedHeads = new HashMap<>();
        // Topic strings are split into keyspace and collection so the extra heads nest like the
        // local ones.
        notSubscribedHeadsTopics.forEach((t, nsh) -> {
            var topic = Topic.fromString(t);
            notSubscribedHeads.computeIfAbsent(topic.keyspace(), k -> new HashMap<>()).put(topic.collection(), nsh);
        });

        if (!heads.isEmpty() || !notSubscribedHeads.isEmpty()) {
            for (Host host : hosts) {
                logger.debug("doSync: Sending SyncHeadsMessage to {}, {} pending ids in filter, heads: {}, non-subbed heads: {}",
                        host, pendingIds.size(), heads, notSubscribedHeads);
                signAndSendMessage(new SyncHeadsMessage(heads, createBloomFilter(pendingIds), notSubscribedHeads, host, profile.getPeer()), host);
            }
        }
    }

    private void doSync(Host host, Map<String, Map<Bytes, Set<Host>>> notSubscribedHeadsTopics) {
        doSync(Sets.newHashSet(host), notSubscribedHeadsTopics);
    }

    private void doSync(Set<Host> hosts) {
        doSync(hosts, Collections.emptyMap());
    }

    private void doSync(Host host) {
        doSync(Sets.newHashSet(host), Collections.emptyMap());
    }

    /**
     * The boolean picks the map; a later request for the same id and host overwrites the earlier
     * time.
     */
    private void addFetching(String keyspace, String collection, Bytes id, boolean isOp, Host from, long now) {
        if (isOp)
            fetchingOps.computeIfAbsent(keyspace, k -> new HashMap<>())
                    .computeIfAbsent(collection, c -> new HashMap<>())
                    .computeIfAbsent(id, i -> new HashMap<>())
                    .put(from, now);
        else
            fetchingTickets.computeIfAbsent(keyspace, k -> new HashMap<>())
                    .computeIfAbsent(collection, c -> new HashMap<>())
                    .computeIfAbsent(id, i -> new HashMap<>())
                    .put(from, now);
    }

    /**
     * Removes the records for every host of this id, so the operation can be requested again from
     * anyone.
     */
    private void removeFetching(Operation operation) {
        fetchingOps.getOrDefault(operation.getTopic().keyspace(), Collections.emptyMap())
                .getOrDefault(operation.getCollection(), Collections.emptyMap())
                .remove(operation.getId());
    }

    /**
     * Also clears the pull timestamp, so the ticket may be pulled again at once if it is needed
     * later.
     */
    private void removeFetching(Ticket ticket) {
        pullingTickets.remove(ticket.getOpId());
        fetchingTickets.getOrDefault(ticket.getOpTopic().keyspace(), Collections.emptyMap())
                .getOrDefault(ticket.getOpTopic().collection(), Collections.emptyMap())
                .remove(ticket.getOpId());
    }

    /**
     * True when the same id was asked of the same host less than syncTimeout ago. A missing record
     * defaults to 0, so it is never treated as in flight; a request to a different host is not
     * blocked.
     */
    private boolean isFetching(String keyspace, String collection, Bytes id, boolean isOp, Host from, long now) {
        if (isOp)
            return (now - fetchingOps.getOrDefault(keyspace, Collections.emptyMap())
                    .getOrDefault(collection, Collections.emptyMap())
                    .getOrDefault(id, Collections.emptyMap())
                    .getOrDefault(from, 0L)) < syncTimeout;
        else
            return (now - fetchingTickets.getOrDefault(keyspace, Collections.emptyMap())
                    .getOrDefault(collection, Collections.emptyMap())
                    .getOrDefault(id, Collections.emptyMap())
                    .getOrDefault(from, 0L)) < syncTimeout;
    }

    /**
     * Gathers heads of topics not replicated here from both the sender's own heads and its
     * unsubscribedHeads, and reports them in a SyncResult notification that fires even when empty.
     * It then asks the reporting hosts for heads of replicated collections not yet executed.
     * Finally it runs a full sync with hosts that replicate a collection still pending here.
     */
    private void processOtherTopicHeads(SyncHeadsMessage msg, Host from) {
        Map<String, Map<Bytes, Set<Host>>> otherTopicHeads = new HashMap<>();

        processReceivedHeadsForUnsubscribedHeads(msg.getHeads(), from, otherTopicHeads);

        Set<Host> toSync = new HashSet<>();
        Map<Host, Map<String, Map<String, Set<Bytes>>>> missingHeadsPerHost = new HashMap<>();

        processReceivedUnsubscribedHeads(msg.getUnsubscribedHeads(), missingHeadsPerHost, toSync, otherTopicHeads);

        triggerNotification(new SyncResult(otherTopicHeads));
        missingHeadsPerHost.forEach((h, missingHeads) -> sendNeedsMissingIds("processOtherTopicHeads", missingHeads, h));

        if (!toSync.isEmpty())
            doSync(toSync);
    }

    private void processReceivedHeadsForUnsubscribedHeads(Map<String, Map<String, Pair<Set<Bytes>, Boolean>>> receivedHeads,
                                                          Host from, Map<String, Map<Bytes, Set<Host>>> otherTopicHeads) {
        receivedHeads.forEach((kName, kHeads) -> {
            var keySpace = keySpaces.get(kName);

            kHeads.forEach((collection, collHeads) -> {
                boolean isPending = collHeads.getRight();
                // Entries flagged pending carry empty head sets, so they are skipped; each head
                // maps to the sender as its only host.
                if ((keySpace == null || !keySpace.containsCollection(collection)) && !isPending) {
                    var collHeadsHosts = collHeads.getLeft().stream()
                            .map(h -> new AbstractMap.SimpleImmutableEntry<>(h, Set.of(from)))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    extractOtherTopicHeads(kName, collection, collHeadsHosts, otherTopicHeads);
                }
            });
        });
    }

    /**
     * For a collection replicated here, an unexecuted head is requested from every host that
     * reported it. If the collection is pending, those hosts are synced with instead, and executed
     * heads of non-pending collections are ignored. Collections not replicated here pass through
     * to otherTopicHeads.
     */
    private void processReceivedUnsubscribedHeads(Map<String, Map<String, Map<Bytes, Set<Host>>>> unsubscribedHeads,
                                                  Map<Host, Map<String, Map<String, Set<Bytes>>>> missingHeadsPerHost,
                                                  Set<Host> toSync,
                                                  Map<String, Map<Bytes, Set<Host>>> otherTopicHeads) {
        unsubscribedHeads.forEach((kName, ksHeads) -> {
            var keySpace = keySpaces.get(kName);
            ksHeads.forEach((collection, collHeadsHosts) -> {
                if (keySpace != null && keySpace.containsCollection(collection))
                    collHeadsHosts.forEach((head, hosts) -> {
                        if (!keySpace.containsExecuted(head) && !keySpace.isPendingCollection(collection)) {
                            logger.debug("SyncHeadsMessage: Head {} of {}:{} from {} is not executed", head, kName, collection, hosts);
                            hosts.forEach(h -> missingHeadsPerHost.computeIfAbsent(h, k -> new HashMap<>())
                                    .computeIfAbsent(kName, k -> new HashMap<>())
                                    .computeIfAbsent(collection, c -> new HashSet<>())
                                    .add(head));
                        } else if (keySpace.isPendingCollection(collection)) {
                            logger.debug("SyncHeadsMessage: Peers {} replicate pending collection {}", hosts, collection);
                            toSync.addAll(hosts);
                        }
                    });
                else
                    extractOtherTopicHeads(kName, collection, collHeadsHosts, otherTopicHeads);
            });
        });
    }

    /**
     * A later host set for the same head replaces an earlier one in the topic's map.
     */
    private void extractOtherTopicHeads(String kName, String collection, Map<Bytes, Set<Host>> collHeadsHosts,
                                        Map<String, Map<Bytes, Set<Host>>> otherTopicHeads) {
        var topic = new Topic(kName, collection).toString();
        collHeadsHosts.forEach((head, hosts) -> otherTopicHeads.computeIfAbsent(topic, t -> new HashMap<>()).put(head, hosts));
    }

    /**
     * True whenever the keyspace is null, so callers touch keySpace afterwards only when this
     * returns false.
     */
    private boolean isTopicNotReplicated(String tag, KeySpace keySpace, Topic topic) {
        if (keySpace == null) {
            logger.trace("{}: KeySpace {} does not exist", tag, topic.keyspace());
            return true;
        }

        if (!keySpace.containsCollection(topic.collection())) {
            logger.trace("{}: Collection {} does not exist in KeySpace {}", tag, topic.collection(), topic.keyspace());
            return true;
        }

        return false;
    }

    /**
     * Any verification exception counts as invalid; the message is dropped and the exception is
     * logged.
     */
    private boolean invalidMessage(String tag, Validable v, Host packetAddress) {
        try {
            if (v.validate())
                return false;
            else {
                logger.warn("{}: Invalid message from {}", tag, packetAddress);
                return true;
            }
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | InvalidFormatException |
                 NoSignaturePresentException e) {
            logger.warn("{}: Error on message signature from {}", tag, packetAddress, e);
            return true;
        }
    }

    /**
     * Same handling, but trustedPubKeys is passed to validate.
     */
    private boolean invalidMessage(String tag, ValidableTrusted v, Host packetAddress) {
        try {
            if (v.validate(trustedPubKeys))
                return false;
            else {
                logger.warn("{}: Invalid message from {}", tag, packetAddress);
                return true;
            }
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | InvalidFormatException |
                 NoSignaturePresentException e) {
            logger.warn("{}: Error on message signature from {}", tag, packetAddress, e);
            return true;
        }
    }

    /**
     * Address checks run first and short-circuit, so no signature is verified for a misaddressed
     * message.
     */
    private boolean invalidMessage(String tag, Validable v, Host sender, Host packetAddress, Host destination) {
        return invalidAddresses(tag, sender, packetAddress, destination) || invalidMessage(tag, v, packetAddress);
    }

    private boolean invalidMessage(String tag, ValidableTrusted v, Host sender, Host packetAddress, Host destination) {
        return invalidAddresses(tag, sender, packetAddress, destination) || invalidMessage(tag, v, packetAddress);
    }

    /**
     * The destination must be this peer, and the sender written in the message must equal the host
     * the packet came from. A signed message aimed at another peer, or relayed by a different
     * host, is therefore dropped.
     */
    private boolean invalidAddresses(String tag, Host sender, Host packetAddress, Host destination) {
        if (!destination.equals(profile.getPeer())) {
            logger.warn("{}: Destination {} does not match myself", tag, destination);
            return true;
        }

        if (!sender.equals(packetAddress)) {
            logger.warn("{}: Sender {} does not match message packet address {}", tag, sender, packetAddress);
            return true;
        }

        return false;
    }

    /**
     * Signing happens just before sending, so the signature covers the message as built; the
     * connection to the recipient is opened before the send.
     */
    private void signAndSendMessage(SignedProtoMessage msg, Host from) {
        profile.signMessage(msg);
        openConnection(from);
        sendMessage(msg, from);
    }
}
