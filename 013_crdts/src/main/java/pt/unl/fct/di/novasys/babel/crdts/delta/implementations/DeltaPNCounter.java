/*
 * Keeps a counter that can go up and down as two maps from replica id to a running total, each
 * stamped with the timestamp of the update that set it; the value is the sum of one map minus the
 * sum of the other. increment and decrement tick the state's clock and overwrite the total held
 * for the new timestamp's replica. Each returns a one-entry counter as the delta. generateDelta
 * gathers the entries whose timestamps a given version vector lacks. mergeDelta takes an incoming
 * entry only when it is absent locally or its timestamp is larger, and records every incoming
 * timestamp in the state. The serializer writes the type, the replica id and both maps.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ValueTsPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaPNCounter extends DeltaBasedCRDT {

    public static final CRDTsTypes TYPE = CRDTsTypes.DPNCOUNTER;

    /**
     * Per replica, the running total of all its increments and the timestamp of the update that
     * produced it; each update replaces the pair, so only the latest total per replica is kept and
     * merges compare timestamps, not amounts.
     */
    protected ConcurrentMap<ReplicaID, ValueTsPair<IntegerType>> incs;
    /**
     * Same shape as incs but for decrements: totals here are stored as positive amounts and
     * subtracted by value().
     */
    protected ConcurrentMap<ReplicaID, ValueTsPair<IntegerType>> decs;

    public DeltaPNCounter(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.incs = new ConcurrentHashMap<>();
        this.decs = new ConcurrentHashMap<>();
    }

    public DeltaPNCounter(VVState state) {
        super(TYPE, state);
        this.incs = new ConcurrentHashMap<>();
        this.decs = new ConcurrentHashMap<>();
    }

    public DeltaPNCounter(ReplicaID replicaID, IntegerType initialValue) {
        super(TYPE, replicaID);
        this.incs = new ConcurrentHashMap<>();
        this.decs = new ConcurrentHashMap<>();
        // A zero initial value records nothing, because increment returns an empty delta for zero.
        // increment turns a negative value into a decrement of its magnitude.
        this.increment(initialValue);
    }

    public DeltaPNCounter(VVState state, IntegerType initialValue) {
        super(TYPE, state);
        this.incs = new ConcurrentHashMap<>();
        this.decs = new ConcurrentHashMap<>();
        // increment turns a negative value into a decrement of its magnitude.
        this.increment(initialValue);
    }

    @Override
    public GenericCRDT copy() {
        // The new counter gets this counter's state object as its argument; putAll copies the map
        // entries, so both counters hold the same ValueTsPair objects, but later puts on one map
        // do not reach the other.
        DeltaPNCounter copy = new DeltaPNCounter(state);
        copy.incs.putAll(this.incs);
        copy.decs.putAll(this.decs);
        return copy;
    }

    public int value() {
        // Example: incs {A: 5, B: 2} and decs {A: 3} give 7 - 3 = 4; two empty maps give 0.
        return incs.values().stream().mapToInt(e -> e.getValue().getValue()).sum()
                - decs.values().stream().mapToInt(e -> e.getValue().getValue()).sum();
    }

    public DeltaPNCounter increment(IntegerType amount) {
        final int count = amount.getValue();
        // A negative amount is handed to decrement as its magnitude, e.g. increment(-4) becomes
        // decrement(4).
        if (count < 0)
            return this.decrement(new IntegerType(-count));
        // The delta is a fresh counter built from the replica id only, holding at most the one
        // pair set below.
        final DeltaPNCounter op = new DeltaPNCounter(state.getReplicaID());
        // Zero returns the empty delta before the clock is ticked, so no timestamp is spent.
        if (count == 0)
            return op;
        // The new timestamp both orders this update against others in mergeDelta and lets
        // generateDelta tell whether a version vector has seen it.
        final Timestamp ts = state.incClock();
        ValueTsPair<IntegerType> oldPair = incs.get(ts.getReplicaID());
        Integer newValue;
        // The stored value is the cumulative total, not the amount: an old total of 5 plus an
        // increment of 3 stores 8 under the new timestamp.
        if (oldPair == null)
            newValue = count;
        else
            newValue = count + oldPair.getValue().getValue();
        ValueTsPair<IntegerType> pair = new ValueTsPair<>(new IntegerType(newValue), ts);
        // The same pair object goes into the delta and into this counter, so a receiver replaces
        // its entry for this replica with the new total.
        op.incs.put(ts.getReplicaID(), pair);
        incs.put(ts.getReplicaID(), pair);
        return op;
    }

    public DeltaPNCounter increment(int amount) {
        return this.increment(new IntegerType(amount));
    }

    public DeltaPNCounter decrement(IntegerType amount) {
        final int count = amount.getValue();
        // Mirror of increment: a negative amount becomes an increment of its magnitude, and zero
        // yields an empty delta without a clock tick.
        if (count < 0)
            return this.increment(new IntegerType(-count));
        final DeltaPNCounter op = new DeltaPNCounter(state.getReplicaID());
        if (count == 0)
            return op;
        final Timestamp ts = state.incClock();
        ValueTsPair<IntegerType> oldPair = decs.get(ts.getReplicaID());
        Integer newValue;
        if (oldPair == null)
            newValue = count;
        else
            newValue = count + oldPair.getValue().getValue();
        // Example: a previous decrement total of 2 and decrement(3) store 5 in decs, lowering
        // value() by 3.
        ValueTsPair<IntegerType> pair = new ValueTsPair<>(new IntegerType(newValue), ts);
        op.decs.put(ts.getReplicaID(), pair);
        decs.put(ts.getReplicaID(), pair);
        return op;
    }

    public DeltaPNCounter decrement(int amount) {
        return this.decrement(new IntegerType(amount));
    }

    @Override
    public DeltaPNCounter generateDelta(VersionVector vv) {
        // Only entries whose timestamps vv does not contain are copied, so a vv covering every
        // stored timestamp yields an empty counter; each copy is a new pair wrapping the same
        // value and timestamp objects.
        DeltaPNCounter delta = new DeltaPNCounter(this.getReplicaID());
        for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : incs.entrySet()) {
            ReplicaID replicaID = entry.getKey();
            ValueTsPair<IntegerType> metadata = entry.getValue();
            if (!vv.contains(metadata.getTs())) {
                ValueTsPair<IntegerType> pair =
                        new ValueTsPair<>(metadata.getValue(), metadata.getTs());
                delta.incs.put(replicaID, pair);
            }
        }
        for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : decs.entrySet()) {
            ReplicaID replicaID = entry.getKey();
            ValueTsPair<IntegerType> metadata = entry.getValue();
            if (!vv.contains(metadata.getTs())) {
                ValueTsPair<IntegerType> pair =
                        new ValueTsPair<>(metadata.getValue(), metadata.getTs());
                delta.decs.put(replicaID, pair);
            }
        }
        return delta;
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT crdt) {
        // Any other CRDT type is rejected with CRDTNotValidException.
        if (!(crdt instanceof DeltaPNCounter pn))
            throw new CRDTNotValidException(crdt.getType().toString());
        boolean changed = false;
        for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : pn.incs.entrySet()) {
            ReplicaID replicaID = entry.getKey();
            ValueTsPair<IntegerType> otherMetadata = entry.getValue();
            // Every timestamp of the delta, in both maps, is recorded, whichever replica made it.
            this.state.mergeTs(otherMetadata.getTs());
            ValueTsPair<IntegerType> myMetadata = incs.get(replicaID);
            // An incoming entry wins only if this counter has none for that replica or holds an
            // older timestamp; otherwise the local total is kept.
            if (myMetadata == null || myMetadata.getTs().isSmaller(otherMetadata.getTs())) {
                incs.put(replicaID,
                        new ValueTsPair<>(otherMetadata.getValue(), otherMetadata.getTs()));
                changed = true;
            }
        }
        for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : pn.decs.entrySet()) {
            ReplicaID replicaID = entry.getKey();
            ValueTsPair<IntegerType> otherMetadata = entry.getValue();
            this.state.mergeTs(otherMetadata.getTs());
            ValueTsPair<IntegerType> myMetadata = decs.get(replicaID);
            if (myMetadata == null || myMetadata.getTs().isSmaller(otherMetadata.getTs())) {
                decs.put(replicaID,
                        new ValueTsPair<>(otherMetadata.getValue(), otherMetadata.getTs()));
                changed = true;
            }
        }
        // True when at least one entry in either map was added or replaced.
        return changed;
    }

    /*
     * SERIALIZER
     * |crdtType|replicaID|size(int)|incsSerialized|size(int)|decsSerialized|
     */
    public static ISerializer<DeltaPNCounter> serializer = new ISerializer<>() {
        @Override
        public void serialize(DeltaPNCounter pn, ByteBuf out) throws IOException {
            // Type and replica id go first so deserialize can reject a buffer holding another CRDT
            // type.
            CRDTsTypes.serializer.serialize(pn.getType(), out);
            ReplicaID.serializer.serialize(pn.getReplicaState().getReplicaID(), out);
            // Each map is written as its entry count followed by that many (replica id, value,
            // timestamp) triples, incs before decs.
            out.writeInt(pn.incs.entrySet().size());
            for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : pn.incs.entrySet()) {
                ReplicaID.serializer.serialize(entry.getKey(), out);
                entry.getValue().getValue().serialize(out);
                Timestamp.serializer.serialize(entry.getValue().getTs(), out);
            }
            out.writeInt(pn.decs.entrySet().size());
            for (Map.Entry<ReplicaID, ValueTsPair<IntegerType>> entry : pn.decs.entrySet()) {
                ReplicaID.serializer.serialize(entry.getKey(), out);
                entry.getValue().getValue().serialize(out);
                Timestamp.serializer.serialize(entry.getValue().getTs(), out);
            }
        }

        @Override
        public DeltaPNCounter deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            // The replica id is read before the check, so a mismatched type still consumes it
            // before the exception.
            if (type != DeltaPNCounter.TYPE)
                throw new CRDTNotValidException(type.toString());
            // The fresh counter's maps are swapped for the decoded ones; its state comes only from
            // the replica id, and the decoded timestamps are not passed to mergeTs here.
            DeltaPNCounter pn = new DeltaPNCounter(replicaID);
            ConcurrentMap<ReplicaID, ValueTsPair<IntegerType>> incs = new ConcurrentHashMap<>();
            ConcurrentMap<ReplicaID, ValueTsPair<IntegerType>> decs = new ConcurrentHashMap<>();
            int sizeIncs = in.readInt();
            for (int i = 0; i < sizeIncs; i++) {
                ReplicaID replicaId = ReplicaID.serializer.deserialize(in);
                IntegerType value = IntegerType.serializer.deserialize(in);
                Timestamp ts = Timestamp.serializer.deserialize(in);
                incs.put(replicaId, new ValueTsPair<>(value, ts));
            }
            int sizeDecs = in.readInt();
            for (int i = 0; i < sizeDecs; i++) {
                ReplicaID replicaId = ReplicaID.serializer.deserialize(in);
                IntegerType value = IntegerType.serializer.deserialize(in);
                Timestamp ts = Timestamp.serializer.deserialize(in);
                decs.put(replicaId, new ValueTsPair<>(value, ts));
            }
            pn.incs = incs;
            pn.decs = decs;
            return pn;
        }
    };

    @Override
    public void serialize(ByteBuf in) throws IOException {
        // Delegates to the static serializer; the parameter is the output buffer.
        DeltaPNCounter.serializer.serialize(this, in);
    }


}
