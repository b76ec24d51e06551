/*
 * Keeps a per-collection log of deltas keyed by consecutive sequence numbers, plus the highest
 * sequence number each peer host has acknowledged. putCRDT stores an entry at the current sequence
 * number and then advances it, so keys grow in insertion order. updateAcks only ever raises a
 * host's acknowledgement, and minAck with hostsWithAck let callers decide which entries may be
 * pruned.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class DeltaState {
    private static final Logger logger = LogManager.getLogger(DeltaState.class);

    /**
     * Sorted by sequence number, so the first and last keys give the oldest and newest buffered
     * delta.
     */
    private SortedMap<Integer, DeltaBuffer> buffer;
    /**
     * Peer keys are turned into plain Host objects before every lookup or insert.
     */
    private Map<Host, Integer> acks;
    private int seqNumber;
    private String collectionID;

    public DeltaState(String collectionID) {
        this.collectionID = collectionID;
        this.buffer = new TreeMap<>();
        this.acks = new HashMap<>();
        this.seqNumber = 0;
    }

    public DeltaState(String collectionID, int seqNumber) {
        this.collectionID = collectionID;
        this.buffer = new TreeMap<>();
        this.acks = new HashMap<>();
        this.seqNumber = seqNumber;
    }

    public SortedMap<Integer, DeltaBuffer> getBuffer() {
        return this.buffer;
    }

    public DeltaBuffer getDeltaBuffer(int seqNumber) {
        return this.buffer.get(seqNumber);
    }

    public NimbusDelta getDelta(int seqNumber) {
        // Throws NullPointerException when no entry exists for the number, for example after it
        // was pruned.
        return this.buffer.get(seqNumber).getDelta();
    }

    public void putCRDT(NimbusID crdtID, NimbusCRDT nimbusCRDT, Host origin) {
        NimbusDelta delta = null;
        // Non-delta DeltaOORMap states are dropped without being buffered and without advancing
        // the sequence number.
        if (!isDelta(nimbusCRDT.getCRDT())) return;
        if (nimbusCRDT.hasTags()) {
            delta = new NimbusDelta(crdtID.toString(), nimbusCRDT.getCRDT(), nimbusCRDT.getTags());
        } else {
            delta = new NimbusDelta(crdtID.toString(), nimbusCRDT.getCRDT());
        }

        // Example: with seqNumber 4, the delta is stored under key 4 and the next put uses 5.
        buffer.put(seqNumber, new DeltaBuffer(crdtID, delta, origin));
        this.incSeqNumber();
    }

    public void putCRDT(NimbusID crdtID, NimbusDelta crdt, Host origin) {
        if(!isDelta(crdt.getDelta())) return;
        buffer.put(seqNumber, new DeltaBuffer(crdtID, crdt, origin));
        this.incSeqNumber();
    }


    public int getMinBufferSeqNum() {
        if(buffer.isEmpty()) return -1;
        return buffer.firstKey();
    }

    public int getMaxBufferSeqNum() {
        if(buffer.isEmpty()) return -1;
        return buffer.lastKey();
    }

    public int minAck() {
        // -1 means no host has acknowledged yet; garbage collection skips the collection on this
        // value.
        if(acks.values().isEmpty()) return -1;
        return Collections.min(acks.values());
    }

    /**
     * Counts the hosts whose acknowledgement equals ack exactly; for example, acks {a:3, b:3, c:5}
     * with ack 3 gives 2. Returns -1 rather than 0 when no acks exist.
     */
    public int hostsWithAck(int ack) {
        if(acks.values().isEmpty()) return -1;
        int count = 0;
        for(int ackValue : acks.values()) {
            if(ack == ackValue) count++;
        }
        return count;
    }

    public Integer getACK(Host peer) {
        if (peer instanceof Peer) {
            peer = new Host(peer.getAddress(), peer.getPort());
        }
        Integer ack = acks.get(peer);
        // Unknown hosts read as -1, which is below any sequence number counted from zero upward.
        return ack == null ? -1 : ack;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public void incSeqNumber() {
        this.seqNumber++;
    }

    public void updateAcks(Host origin, int ackSeqNumber) {
        if (origin instanceof Peer) {
            origin = new Host(origin.getAddress(), origin.getPort());
        }
        // Keeps the larger of the new and stored values, so a late, older ack cannot lower a
        // host's progress: stored 7 with incoming 5 stays 7.
        int maxSeqNumber = Math.max(ackSeqNumber, getACK(origin));
        acks.put(origin, maxSeqNumber);
    }

    /**
     * Only a DeltaOORMap can report itself as a non-delta here; every other CRDT type counts as a
     * delta.
     */
    private boolean isDelta(DeltaCausalCRDT crdt) {
        if (crdt instanceof DeltaOORMap)
            return ((DeltaOORMap) crdt).isDelta();
        else
            return true;
    }
    

}
