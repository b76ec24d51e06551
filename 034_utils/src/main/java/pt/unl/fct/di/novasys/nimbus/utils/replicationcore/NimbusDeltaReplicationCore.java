/*
 * Bridges Nimbus and the network for delta replication. Local CRDT changes enter through
 * uponPropagateCRDTRequest, are buffered in the collection's DeltaState, sent at once and sent
 * again on each DeltaPropagationTimer tick until acknowledged. Received deltas go to Nimbus as
 * state and are acknowledged to their origin, and their version vector is checked, which may start
 * a full-state catch-up. Remote operations and state requests are relayed both ways, with maps
 * keyed by NimbusID matching each Nimbus reply to the peers that asked. Until a channel is
 * announced channelId stays -1, and the send paths that test it do nothing.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverVersionVectorNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.VersionVectorChangesNotification;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.core.replies.ExecuteOperationReply;
import pt.unl.fct.di.novasys.nimbus.utils.core.replies.GetReplicationUnitReply;
import pt.unl.fct.di.novasys.nimbus.utils.core.requests.RemoteOperationRequest;
import pt.unl.fct.di.novasys.nimbus.utils.core.requests.RemoteStateRequest;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicasModificationNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitDownNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitUpNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages.AckMessage;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages.DeltaMessage;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages.RemoteOperationMessage;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages.RemoteOperationResultMessage;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages.RemoteStateMessage;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages.RemoteStateResultMessage;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications.DeliverStateNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.GetCollectionReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.RemoteOperationReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.RemoteStateReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.ExecuteOperationRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.GetReplicationUnitRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.PropagateCRDTRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures.DeltaState;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures.ReplicationCoreCollection;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures.ReplicationCoreKeySpace;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.timers.DeltaPropagationTimer;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;

/**
 * Delta-based replication core on 760. Local changes handed over by Nimbus are buffered per
 * collection and sent to the collection's replicas, which acknowledge them; a replica too far
 * behind gets the collection's full state. Operations and state requests on units this node does
 * not hold are sent to a replica that holds them. Replica sets come from the overlay notifications
 * Nimbus raises. The channel is the one the membership protocol shares.
 */
public class NimbusDeltaReplicationCore extends NimbusReplicationCore {

    private static final Logger logger = LogManager.getLogger(NimbusDeltaReplicationCore.class);

    public static final String PROTOCOL_NAME = "NimbusDeltaReplicationCore";

    /**
     * Default 2000; used both as the first delay and as the period of the DeltaPropagationTimer
     * set up in init.
     */
    private final long propagationPeriod;
    /**
     * Default 1; handed to storage.garbageCollectDeltas after every propagation round.
     */
    private final int minGCAcks;

    // Peers waiting for the result of an operation or a state request they sent to this node
    private final Map<NimbusID, List<Host>> pendingExecutions;
    /**
     * Peers that sent a RemoteStateMessage, per unit; the whole list is removed when Nimbus
     * replies, so one GetReplicationUnitReply answers all of them.
     */
    private final Map<NimbusID, List<Host>> pendingStateRequests;
    // Version vectors handed to Nimbus, by mid, with the replica they came from; units being caught up
    private final Map<UUID, Host> pendingVersionVectors;
    /**
     * Units whose RemoteStateMessage came from uponVersionVectorChanges; membership here decides
     * whether the result is also delivered to Nimbus as state.
     */
    private final Set<NimbusID> pendingCatchUps;

    /**
     * propagate and the request and version-vector handlers return early while this is -1.
     */
    private int channelId = -1;

    public NimbusDeltaReplicationCore(Properties props, Peer myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME, myself);
        // Both settings are read in the constructor, not in init; a non-numeric value throws
        // NumberFormatException and the protocol is not built.
        this.propagationPeriod = Long.parseLong(props.getProperty("NimbusReplicationCore.propagationTimer", "2000"));
        this.minGCAcks = Integer.parseInt(props.getProperty("NimbusReplicationCore.minGCAcks", "1"));
        this.pendingExecutions = new HashMap<>();
        this.pendingStateRequests = new HashMap<>();
        this.pendingVersionVectors = new HashMap<>();
        this.pendingCatchUps = new HashSet<>();
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        registerRequestHandler(PropagateCRDTRequest.REQUEST_ID, this::uponPropagateCRDTRequest);
        registerRequestHandler(RemoteOperationRequest.REQUEST_ID, this::uponRemoteOperationRequest);
        registerRequestHandler(RemoteStateRequest.REQUEST_ID, this::uponRemoteStateRequest);

        registerReplyHandler(GetCollectionReply.REPLY_ID, this::uponGetCollectionReply);
        registerReplyHandler(ExecuteOperationReply.REPLY_ID, this::uponExecuteOperationReply);
        registerReplyHandler(GetReplicationUnitReply.REPLY_ID, this::uponGetReplicationUnitReply);

        subscribeNotification(ReplicationUnitUpNotification.NOTIFICATION_ID, this::uponReplicationUnitUp);
        subscribeNotification(ReplicasModificationNotification.NOTIFICATION_ID, this::uponReplicasModification);
        subscribeNotification(ReplicationUnitDownNotification.NOTIFICATION_ID, this::uponReplicationUnitDown);
        subscribeNotification(ChannelAvailableNotification.NOTIFICATION_ID, this::uponChannelAvailable);
        subscribeNotification(VersionVectorChangesNotification.NOTIFICATION_ID, this::uponVersionVectorChanges);

        registerTimerHandler(DeltaPropagationTimer.TIMER_ID, this::uponDeltaPropagationTimer);
        setupPeriodicTimer(new DeltaPropagationTimer(), propagationPeriod, propagationPeriod);
    }

    private void uponChannelAvailable(ChannelAvailableNotification notification, short protoID) {
        // Only the first announced channel is adopted, so serializers and message handlers are
        // registered exactly once.
        if (channelId != -1)
            return;
        channelId = notification.getChannelID();
        registerSharedChannel(channelId);

        registerMessageSerializer(channelId, AckMessage.MSG_CODE, AckMessage.serializer);
        registerMessageSerializer(channelId, DeltaMessage.MSG_CODE, DeltaMessage.serializer);
        registerMessageSerializer(channelId, RemoteOperationMessage.MSG_CODE, RemoteOperationMessage.serializer);
        registerMessageSerializer(channelId, RemoteOperationResultMessage.MSG_CODE, RemoteOperationResultMessage.serializer);
        registerMessageSerializer(channelId, RemoteStateMessage.MSG_CODE, RemoteStateMessage.serializer);
        registerMessageSerializer(channelId, RemoteStateResultMessage.MSG_CODE, RemoteStateResultMessage.serializer);
        try {
            registerMessageHandler(channelId, AckMessage.MSG_CODE, this::uponAckMessage);
            registerMessageHandler(channelId, DeltaMessage.MSG_CODE, this::uponDeltaMessage);
            registerMessageHandler(channelId, RemoteOperationMessage.MSG_CODE, this::uponRemoteOperationMessage);
            registerMessageHandler(channelId, RemoteOperationResultMessage.MSG_CODE, this::uponRemoteOperationResultMessage);
            registerMessageHandler(channelId, RemoteStateMessage.MSG_CODE, this::uponRemoteStateMessage);
            registerMessageHandler(channelId, RemoteStateResultMessage.MSG_CODE, this::uponRemoteStateResultMessage);
        } catch (HandlerRegistrationException e) {
            // A failed registration surfaces as a RuntimeException instead of leaving the core
            // without message handlers.
            throw new RuntimeException(e);
        }
    }

    /* ------------------------------------------ Requests from Nimbus ------------------------------------------ */

    private void uponPropagateCRDTRequest(PropagateCRDTRequest request, short protoID) {
        NimbusID nimbusID = new NimbusID(request.getObjectID());
        DeltaState state = storage.getDeltaState(nimbusID.getKeySpaceID(), nimbusID.getCollectionID());
        // A copy is buffered: deltas are joined in place when sent, and the storage's own objects must stay as they are
        NimbusCRDT crdt = request.getNimbusCRDT();
        state.putCRDT(nimbusID, new NimbusCRDT(crdt.getCRDT().copy(), crdt.getTags()), myself.getHost());
        // Sends right away instead of waiting for the next tick; anything still unacknowledged is
        // sent again by uponDeltaPropagationTimer.
        propagate(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), state);
    }

    private void uponRemoteOperationRequest(RemoteOperationRequest request, short protoID) {
        NimbusID nimbusID = request.getNimbusID();
        ReplicaID replica = pickReplica(nimbusID);
        // Without a replica or a channel, the requesting protocol gets SERVICE_UNAVAILABLE at once
        // instead of waiting for an answer that cannot come.
        if (replica == null || channelId == -1) {
            sendReply(new RemoteOperationReply(nimbusID, CommonOperationStatus.SERVICE_UNAVAILABLE, null,
                    "No replica of the collection is known"), protoID);
            return;
        }
        // The target host is recorded before sending; uponRemoteOperationResultMessage clears this
        // entry by NimbusID when the answer arrives.
        pendingRemoteOps.put(nimbusID, replica.getHost());
        sendMessage(new RemoteOperationMessage(nimbusID, request.getOperation()), replica.getHost());
    }

    private void uponRemoteStateRequest(RemoteStateRequest request, short protoID) {
        NimbusID nimbusID = request.getNimbusID();
        ReplicaID replica = pickReplica(nimbusID);
        // Without a known replica nothing is sent; Nimbus retries on its timer.
        if (replica == null || channelId == -1) {
            logger.debug("No replica known for {}", nimbusID);
            return;
        }
        // No entry is kept for this request; the answer is matched in uponRemoteStateResultMessage
        // by NimbusID alone.
        sendMessage(new RemoteStateMessage(nimbusID), replica.getHost());
    }

    /* ------------------------------------------ Replies from Nimbus ------------------------------------------ */

    private void uponGetCollectionReply(GetCollectionReply reply, short protoID) {
        NimbusID nimbusID = new NimbusID(reply.getObjectID());
        // All waiting hosts are taken in one go. If none waited or the collection is null, nothing
        // is sent, though any waiting list is still removed.
        List<Host> hosts = pendingGetCRDTs.remove(nimbusID);
        if (hosts == null || reply.getCollection() == null)
            return;
        DeltaState state = storage.getDeltaState(nimbusID.getKeySpaceID(), nimbusID.getCollectionID());
        // The current sequence number goes with the full collection, so each receiver's ack covers
        // every delta buffered so far.
        DeltaMessage msg = new DeltaMessage(nimbusID, reply.getCollection(), state.getSeqNumber(), myself.getHost());
        // The LinkedHashSet keeps first-request order and drops duplicates, so a host that asked
        // twice gets one message.
        for (Host host : new LinkedHashSet<>(hosts))
            sendMessage(msg, host);
    }

    private void uponExecuteOperationReply(ExecuteOperationReply reply, short protoID) {
        // Replies are matched first in, first out: if A and then B sent an operation on the same
        // unit, the first reply goes to A and the second to B.
        Host host = pollHost(pendingExecutions, reply.getNimbusID());
        if (host == null)
            return;
        sendMessage(new RemoteOperationResultMessage(reply.getNimbusID(), reply.getStatus(), reply.getCRDT(), reply.getMessage()), host);
    }

    private void uponGetReplicationUnitReply(GetReplicationUnitReply reply, short protoID) {
        NimbusID nimbusID = reply.getNimbusID();
        List<Host> hosts = pendingStateRequests.remove(nimbusID);
        if (hosts == null)
            return;
        RemoteStateResultMessage msg = new RemoteStateResultMessage(nimbusID, reply.getCollections());
        for (Host host : new LinkedHashSet<>(hosts)) {
            // The full state covers every delta buffered so far
            for (String collectionID : reply.getCollections().keySet()) {
                DeltaState state = storage.getDeltaState(nimbusID.getKeySpaceID(), collectionID);
                state.updateAcks(host, state.getSeqNumber());
            }
            sendMessage(msg, host);
        }
    }

    /* ------------------------------------------ Overlay notifications ------------------------------------------ */

    private void uponReplicationUnitUp(ReplicationUnitUpNotification notification, short protoID) {
        // Replicas of a whole keyspace and of a single collection are kept in separate sets;
        // replicasOf later joins both.
        if (notification.isReplicatingKeyspace()) {
            storage.addReplicas(notification.getKeySpaceID(), notification.getReplicas());
        } else {
            storage.addReplicas(notification.getKeySpaceID(), notification.getCollectionID(), notification.getReplicas());
        }
    }

    private void uponReplicasModification(ReplicasModificationNotification notification, short protoID) {
        String keySpaceID = notification.getKeySpaceID();
        // Copied into a fresh set, with null turned into an empty set, so the storage calls never
        // receive null.
        Set<ReplicaID> replicas = notification.getReplicas() == null ? new HashSet<>() : new HashSet<>(notification.getReplicas());
        if (notification.isReplicatingKeySpace()) {
            // A notification without a removed list carries the complete new set and replaces the
            // old one; otherwise it is applied as a change: additions first, then removals.
            if (notification.getRemovedReplicas() == null) {
                storage.replaceReplicas(keySpaceID, replicas);
            } else {
                storage.addReplicas(keySpaceID, replicas);
                storage.removeReplicas(keySpaceID, notification.getRemovedReplicas());
            }
        } else {
            String collectionID = notification.getCollectionID();
            if (notification.getRemovedReplicas() == null) {
                storage.replaceReplicas(keySpaceID, collectionID, replicas);
            } else {
                storage.addReplicas(keySpaceID, collectionID, replicas);
                storage.removeReplicas(keySpaceID, collectionID, notification.getRemovedReplicas());
            }
        }
    }

    private void uponReplicationUnitDown(ReplicationUnitDownNotification notification, short protoID) {
        if (notification.isReplicatingKeyspace())
            storage.removeKeySpace(notification.getKeySpaceID());
        else
            storage.removeCollection(notification.getKeySpaceID(), notification.getCollectionID());
    }

    /**
     * Nimbus compared a replica's version vector with its own state: when the replica holds state
     * this node has not merged, the unit's full state is fetched from it.
     */
    private void uponVersionVectorChanges(VersionVectorChangesNotification notification, short protoID) {
        // The mid links back to the origin stored in uponDeltaMessage. The entry is removed
        // whatever the outcome, so each mid is used at most once.
        Host host = pendingVersionVectors.remove(notification.getMid());
        if (host == null || !notification.hasUnseenState() || channelId == -1)
            return;
        NimbusID nimbusID = new NimbusID(notification.getObjectID());
        // Marked before sending so that uponRemoteStateResultMessage delivers the fetched state to
        // Nimbus.
        pendingCatchUps.add(nimbusID);
        sendMessage(new RemoteStateMessage(nimbusID), host);
    }

    /* ------------------------------------------ Messages ------------------------------------------ */

    private void uponDeltaMessage(DeltaMessage msg, Host from, short sourceProto, int channelId) {
        logger.debug("Delta of {} from {} (seq {})", msg.getNimbusID(), msg.getOrigin(), msg.getSeqNumber());
        // State is delivered before the version vector so the check runs against the merged state.
        triggerNotification(new DeliverStateNotification(msg.getNimbusID().toString(), msg.getDelta()));
        // The delta's causal context tells what the sender had seen; Nimbus checks it after the merge
        UUID mid = UUID.randomUUID();
        pendingVersionVectors.put(mid, msg.getOrigin());
        // The random mid lets uponVersionVectorChanges find which origin to fetch from when Nimbus
        // answers.
        triggerNotification(new DeliverVersionVectorNotification(msg.getNimbusID().toString(), msg.getDelta().getDelta().getCausalContext().getVV(), mid));
        // The ack goes to the origin named in the message, not to the sender on the wire, and
        // echoes the delta's sequence number.
        sendMessage(new AckMessage(msg.getNimbusID(), msg.getSeqNumber(), myself.getHost()), msg.getOrigin());
    }

    private void uponAckMessage(AckMessage msg, Host from, short sourceProto, int channelId) {
        NimbusID nimbusID = msg.getNimbusID();
        // Records the highest sequence number the origin has seen, so propagation and
        // garbageCollectDeltas can take those deltas as delivered.
        storage.getDeltaState(nimbusID.getKeySpaceID(), nimbusID.getCollectionID()).updateAcks(msg.getOrigin(), msg.getSeqNumber());
    }

    private void uponRemoteOperationMessage(RemoteOperationMessage msg, Host from, short sourceProto, int channelId) {
        // LinkedList queues per unit, so several peers can wait on the same unit; pollHost takes
        // them in arrival order.
        pendingExecutions.computeIfAbsent(msg.getNimbusID(), k -> new LinkedList<>()).add(from);
        sendRequest(new ExecuteOperationRequest(msg.getNimbusID(), msg.getOperation()), NimbusConstants.NIMBUS_PROTO_ID);
    }

    private void uponRemoteOperationResultMessage(RemoteOperationResultMessage msg, Host from, short sourceProto, int channelId) {
        // Clears the record made in uponRemoteOperationRequest, then forwards the result to
        // Nimbus.
        pendingRemoteOps.remove(msg.getNimbusID());
        sendReply(new RemoteOperationReply(msg.getNimbusID(), msg.getStatus(), msg.getCRDT(), msg.getMessage()), NimbusConstants.NIMBUS_PROTO_ID);
    }

    private void uponRemoteStateMessage(RemoteStateMessage msg, Host from, short sourceProto, int channelId) {
        // Peers are queued and all answered by the next GetReplicationUnitReply for this unit.
        pendingStateRequests.computeIfAbsent(msg.getNimbusID(), k -> new LinkedList<>()).add(from);
        sendRequest(new GetReplicationUnitRequest(msg.getNimbusID()), NimbusConstants.NIMBUS_PROTO_ID);
    }

    private void uponRemoteStateResultMessage(RemoteStateResultMessage msg, Host from, short sourceProto, int channelId) {
        // A unit fetched to catch up is merged like any replica state
        if (pendingCatchUps.remove(msg.getNimbusID()))
            msg.getCollections().forEach((collectionID, state) -> triggerNotification(
                    new DeliverStateNotification(new NimbusID(msg.getNimbusID().getKeySpaceID(), collectionID).toString(), state)));
        // Nimbus gets the reply in every case, including catch-up fetches it did not request
        // itself.
        sendReply(new RemoteStateReply(msg.getNimbusID(), msg.getCollections()), NimbusConstants.NIMBUS_PROTO_ID);
    }

    /* ------------------------------------------ Timers ------------------------------------------ */

    private void uponDeltaPropagationTimer(DeltaPropagationTimer timer, long timerID) {
        for (ReplicationCoreKeySpace keySpace : storage.getKeySpaces().values()) {
            for (ReplicationCoreCollection collection : keySpace.getCollections().values()) {
                DeltaState state = collection.getDeltaState();
                // A sequence number of 0 skips the collection, so collections with nothing
                // buffered send no message.
                if (state.getSeqNumber() > 0)
                    propagate(keySpace.getKeySpaceID(), collection.getCollectionID(), state);
            }
        }
        // Runs on every tick, with or without a channel.
        storage.garbageCollectDeltas(minGCAcks);
    }

    /* ------------------------------------------ Private ------------------------------------------ */

    /**
     * Sends every replica of the collection (or of its keyspace) the deltas it has not
     * acknowledged.
     */
    private void propagate(String keySpaceID, String collectionID, DeltaState state) {
        if (channelId == -1)
            return;
        NimbusID collectionNimbusID = new NimbusID(keySpaceID, collectionID);
        // The union of keyspace and collection replicas; a replica listed in both gets a single
        // message.
        for (ReplicaID replica : replicasOf(keySpaceID, collectionID)) {
            if (replica.equals(myself))
                continue;
            // A null message means there is nothing to send to this replica, and it is skipped.
            DeltaMessage msg = handleDeltaPropagation(collectionNimbusID, replica.getHost(), state);
            if (msg != null)
                sendMessage(msg, replica.getHost());
        }
    }

    /**
     * Returns an empty set when the keyspace is unknown, so propagate sends nothing.
     */
    private Set<ReplicaID> replicasOf(String keySpaceID, String collectionID) {
        Set<ReplicaID> replicas = new HashSet<>();
        ReplicationCoreKeySpace keySpace = storage.getKeySpaces().get(keySpaceID);
        if (keySpace == null)
            return replicas;
        replicas.addAll(keySpace.getReplicas());
        ReplicationCoreCollection collection = keySpace.getCollections().get(collectionID);
        if (collection != null)
            replicas.addAll(collection.getReplicas());
        return replicas;
    }

    /**
     * A random replica other than this node, from the collection's set or else the keyspace's.
     */
    private ReplicaID pickReplica(NimbusID nimbusID) {
        ReplicaID replica = null;
        // A collection-level unit tries the collection's replicas first, then falls back to the
        // keyspace's; the result is null if neither yields one.
        if (!nimbusID.isKeySpaceID())
            replica = storage.getReplicaFrom(nimbusID.getKeySpaceID(), nimbusID.getCollectionID());
        if (replica == null)
            replica = storage.getReplicaFrom(nimbusID.getKeySpaceID());
        return replica;
    }

    /**
     * Removes the head of the queue and drops the key once the list is empty, so an empty list is
     * never kept.
     */
    private Host pollHost(Map<NimbusID, List<Host>> pending, NimbusID nimbusID) {
        List<Host> hosts = pending.get(nimbusID);
        if (hosts == null || hosts.isEmpty())
            return null;
        Host host = hosts.remove(0);
        if (hosts.isEmpty())
            pending.remove(nimbusID);
        return host;
    }
}
