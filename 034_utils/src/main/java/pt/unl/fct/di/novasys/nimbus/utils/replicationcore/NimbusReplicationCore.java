/*
 * Abstract Babel protocol base that holds per-object bookkeeping for delta replication and builds
 * the delta messages sent to peers. It keeps a storage manager tied to the local replica ID and
 * three plain HashMaps keyed by NimbusID, with no synchronization: peers waiting for full state,
 * FIFO queues of delta messages, and hosts of pending remote operations. Subclasses call
 * handleDeltaPropagation per object and peer. It returns one DeltaMessage joining every buffered
 * delta the peer lacks. When the buffer cannot cover the peer's gap, it records the peer and asks
 * the Nimbus protocol for the object's full state instead.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.rc.commons.requests.state.GetStateRequest;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.messages.DeltaMessage;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures.DeltaBuffer;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures.DeltaState;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures.ReplicationCoreManager;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.CRDTTags;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

/** Base class for Nimbus replication protocols.
 *  Handles delta propagation between replicas.
  */
public abstract class NimbusReplicationCore extends GenericProtocol {

    private static final Logger logger = LogManager.getLogger(NimbusReplicationCore.class);

    public final static short PROTOCOL_ID = 760;

    // My addr
    protected ReplicaID myself;

    // Storage for CRDTs being replicated
    protected ReplicationCoreManager storage;

    // Peers waiting for the full state of an object
    protected Map<NimbusID, List<Host>> pendingGetCRDTs;

    // Queued delta messages per object
    protected Map<NimbusID, Queue<DeltaMessage>> queueMessages;

    // Requests to remote peers
    protected Map<NimbusID, Host> pendingRemoteOps;

    /**
     * The Peer is wrapped once in a ReplicaID, and storage is built with that same ID, so both
     * share one identity.
     */
    public NimbusReplicationCore(String protocolName, Peer myself) throws IOException, HandlerRegistrationException {
        super(protocolName, PROTOCOL_ID);
        this.myself = new ReplicaID(myself);
        this.storage = new ReplicationCoreManager(this.myself);
        this.pendingGetCRDTs = new HashMap<>();
        this.queueMessages = new HashMap<>();
        this.pendingRemoteOps = new HashMap<>();
    }

    /**
     * Creates the list on first use and appends, so the same host is listed twice if it is added
     * twice.
     */
    protected void addToPendingCRDTRequests(NimbusID nimbusID, Host peer) {
        List<Host> pendingPeers = this.pendingGetCRDTs.get(nimbusID);
        if(pendingPeers == null) {
            pendingPeers = new LinkedList<>();
            this.pendingGetCRDTs.put(nimbusID, pendingPeers);
        }
        pendingPeers.add(peer);
    }

    protected void addToQueue(NimbusID nimbusID, DeltaMessage msg) {
        Queue<DeltaMessage> queue = this.queueMessages.get(nimbusID);
        if(queue == null) {
            queue = new LinkedList<>();
            this.queueMessages.put(nimbusID, queue);
        }
        queue.add(msg);
    }

    /**
     * Unlike removeFromQueue, this leaves an emptied queue in the map.
     */
    protected DeltaMessage pollFromQueue(NimbusID nimbusID) {
        Queue<DeltaMessage> queue = this.queueMessages.get(nimbusID);
        if(queue == null)
            return null;

        DeltaMessage msg = queue.poll();
        return msg;
    }

    /**
     * Returns null when the object has no queue or its queue is empty, as pollFromQueue does, and
     * drops an empty queue from the map.
     */
    protected DeltaMessage removeFromQueue(NimbusID nimbusID) {
        Queue<DeltaMessage> queue = this.queueMessages.get(nimbusID);
        if(queue == null)
            return null;

        DeltaMessage msg = queue.poll();
        if(msg == null)
            this.queueMessages.remove(nimbusID);

        return msg;
    }

    /**
     * Returns null when there is nothing to send, or when full state has been requested instead.
     * Otherwise it returns one message joining the buffered deltas in [lastAck, seqNumber),
     * skipping those that came from the target host. For example, with lastAck 4, seqNumber 7 and
     * buffer keys 3 to 6, entries 4, 5 and 6 are joined.
     */
    protected DeltaMessage handleDeltaPropagation(NimbusID nimbusCollectionID, Host host, DeltaState state) {

        Integer minSeqNumber = state.getMinBufferSeqNum();
        Integer lastAckHost = state.getACK(host);
        logger.debug("Trying to propagate deltas from {} to {}", nimbusCollectionID, host.toString());
        logger.debug("ACK Host: {} {}", minSeqNumber, lastAckHost);
        logger.debug("Seq Number: {}", state.getSeqNumber());

        // Full state is needed when both getters report -1, or when the oldest buffered delta is
        // newer than the peer's ACK. For example, with ACK 3 and buffer minimum 5, entries 3 and 4
        // are gone. The peer is queued in pendingGetCRDTs so the state reply can be routed to it.
        if((minSeqNumber == -1 && lastAckHost == -1) || (minSeqNumber > lastAckHost)) {
            // the buffer can't cover what the peer is missing -- request full state
            logger.debug("Requesting full state");

            this.addToPendingCRDTRequests(nimbusCollectionID, host);
            GetStateRequest request = new GetStateRequest(nimbusCollectionID.toString());
            this.sendRequest(request, NimbusConstants.NIMBUS_PROTO_ID);

            return null;
        }

        // The peer has acknowledged the current sequence number or beyond, so it already has
        // everything.
        if (lastAckHost >= state.getSeqNumber())
            return null;

        if(state.getBuffer().isEmpty())
            return null;

        boolean changed = false;
        Map<String, CRDTTags> tags = new HashMap<>();

        // join the buffered deltas the peer hasn't acknowledged yet into one map
        DeltaOORMap map = new DeltaOORMap(true, myself);
        Set<Map.Entry<Integer, DeltaBuffer>> buffer = state.getBuffer().entrySet();
        for (Map.Entry<Integer, DeltaBuffer> pairDelta : buffer) {
            Host origin = pairDelta.getValue().getOrigin();

            // don't send deltas back to their origin
            if (origin.equals(host))
                continue;

            Integer seqNumber = pairDelta.getKey();
            NimbusDelta deltaToAdd = pairDelta.getValue().getDelta();
            NimbusID crdtNimbusID = pairDelta.getValue().getNimbusID();
            DeltaCausalCRDT crdtToAdd = deltaToAdd.getDelta();
            logger.debug("Delta: {} {} {} {} {} {}", crdtNimbusID.toString(), origin.toString(), seqNumber, deltaToAdd, crdtToAdd.getCausalContext(), crdtToAdd.hasTombstone());

            // The lower bound is inclusive of the acknowledged number, so the delta at exactly
            // lastAck is resent.
            if (seqNumber >= lastAckHost && seqNumber < state.getSeqNumber()) {

                Map<String, CRDTTags> tagsToAdd = deltaToAdd.getDeltaTags();

                // A collection-level map delta merges straight into the outer map. Any other delta
                // is keyed by its CRDT id: it is put if absent, or merged into the entry already
                // there, so several deltas for one CRDT collapse into one.
                if(crdtNimbusID.isCollectionID() && crdtToAdd instanceof DeltaOORMap) {
                    map.mergeDelta((DeltaOORMap) crdtToAdd);
                } else {
                    DeltaCausalCRDT prevCRDT = map.get(crdtNimbusID.getCRDTID());
                    if(prevCRDT == null)
                        map.embeddedPut(crdtNimbusID.getCRDTID(), crdtToAdd, true);
                    else
                        prevCRDT.mergeDelta((DeltaBasedCRDT) crdtToAdd);
                }

                if(!crdtNimbusID.isCollectionID() && map.get(crdtNimbusID.getCRDTID()) != null)
                    logger.debug("Added to {} with ctx {} with tombstone {}", crdtNimbusID, map.get(crdtNimbusID.getCRDTID()).getCausalContext(), map.get(crdtNimbusID.getCRDTID()).hasTombstone());
                changed = true;
                // Where two deltas share a tag key, the one merged later wins.
                tags.putAll(tagsToAdd);
            }
        }

        // This stays false when every in-range delta originated at the target host, so nothing is
        // echoed back.
        if (changed) {
            logger.debug("Sending delta message of object {} to {} {}", nimbusCollectionID, host, map.getCausalContext());
            NimbusDelta delta = new NimbusDelta(map, tags);
            // The message carries the current sequence number, the exclusive upper bound of what
            // was joined, and this replica as origin.
            DeltaMessage msg = new DeltaMessage(nimbusCollectionID, delta, state.getSeqNumber(), this.myself.getHost());
            return msg;
        }

        return null;
    }
}
