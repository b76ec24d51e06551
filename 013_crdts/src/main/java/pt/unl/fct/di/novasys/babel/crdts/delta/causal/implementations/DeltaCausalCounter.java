/*
 * Keeps an integer counter as a causal kernel in which replicas own entries holding their running
 * totals, and the value is the sum of all entries. increment and decrement replace this replica's
 * own entries with one entry holding the old maximum plus or minus the amount, and return a delta
 * carrying both the removed and the added pieces. Deltas flow through generateDelta or
 * generateMinimumDelta on the sending side and mergeDelta on the receiving side, while reset
 * returns a delta built from removeAll. The static serializer fixes the wire order of tombstone,
 * replica ID, type tag and kernel.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalKernel;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaCausalCounter extends DeltaCausalBasedCRDT {
    private static final Logger logger = LogManager.getLogger(DeltaCausalCounter.class);
    private static final CRDTsTypes TYPE = CRDTsTypes.DCCOUNTER;

    /**
     * Dot-to-IntegerType entries plus context; value, isBottom and getCausalContext all read it,
     * and the casts elsewhere expect every entry to hold an IntegerType.
     */
    private CausalKernel dots;

    /**
     * This constructor should only be called to initialize a replica at a interested set and has no new event it in
     *
     * @param state
     */
    public DeltaCausalCounter(CausalContext state) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
    }

    /**
     * This constructor should be used as the default constructor.
     * It generates a CRDT with an empty CausalContext and new VV.
     *
     * @param replicaID
     */
    public DeltaCausalCounter(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
    }

    /**
     * Used by generateMinimumDelta to carry the incoming delta's tombstone flag.
     */
    protected DeltaCausalCounter(ReplicaID replicaID, boolean tombstone) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
        this.tombstone = tombstone;
    }

    /**
     * Used by copy to carry this replica's tombstone flag.
     */
    protected DeltaCausalCounter(CausalContext state, boolean tombstone) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
        this.tombstone = tombstone;
    }

    /**
     * A negative start goes to decrement with its magnitude, e.g. -4 becomes decrement(4) and
     * leaves an own entry of -4; the returned delta is discarded.
     */
    public DeltaCausalCounter(ReplicaID replicaID, IntegerType initialValue) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
        if (initialValue.getValue() >= 0) {
            increment(initialValue);
        } else {
            decrement(new IntegerType(-initialValue.getValue()));
        }
    }

    public DeltaCausalCounter(CausalContext state, IntegerType initialValue) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
        if (initialValue.getValue() >= 0) {
            increment(initialValue);
        } else {
            decrement(new IntegerType(-initialValue.getValue()));
        }
    }

    /**
     * Sums every entry across replicas, e.g. an entry of 7 from one replica and -2 from another
     * give 5; an empty kernel gives 0, and the int sum wraps on overflow.
     */
    public int value() {
        int result = 0;

        Iterator<SerializableType> it = dots.getIterator();
        while (it.hasNext()) {
            IntegerType value = (IntegerType) it.next();
            result += value.getValue();
        }
        return result;
    }

    /**
     * A negative amount is handed to decrement with its sign flipped, e.g. increment(-3) acts as
     * decrement(3).
     */
    public DeltaCausalCounter increment(IntegerType amount) {
        int count = amount.getValue();
        if (count < 0)
            return decrement(new IntegerType(-count));

        DeltaCausalCounter delta = new DeltaCausalCounter(getReplicaID());

        // Own dots are queued and removed only after the scan, so the dot store is not changed
        // while its iterator is open; maxPrevValue stays null when this replica has no entry yet.
        Queue<Timestamp> dotsRemove = new LinkedList<>();
        Integer maxPrevValue = null;

        Iterator<Map.Entry<Timestamp, SerializableType>> it = dots.getDotStore();
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            Timestamp dot = pair.getKey();
            IntegerType value = (IntegerType) pair.getValue();

            if (dot.getReplicaID().equals(getReplicaID())) {
                maxPrevValue = max(value.getValue(), maxPrevValue);
                dotsRemove.add(dot);
            }
        }

        // Each removal result is merged into the delta so a receiver drops the old entries too.
        for (Timestamp dotRem : dotsRemove)
            delta.dots.merge(dots.removeDot(dotRem));


        // The new total is the largest old own total plus count, e.g. own entries 5 and 3 with
        // count 2 give a single entry of 7; with no own entry it is just count.
        IntegerType newValue = new IntegerType(calcNewValue(maxPrevValue, count, true));
        delta.dots.merge(dots.add(getReplicaID(), newValue));
        return delta;
    }

    public DeltaCausalCounter increment(int count) {
        return increment(new IntegerType(count));
    }

    /**
     * Mirrors increment: a negative amount goes to increment with its sign flipped, and otherwise
     * the same scan, removal and re-add run with the amount subtracted.
     */
    public DeltaCausalCounter decrement(IntegerType amount) {
        int count = amount.getValue();

        if (count < 0)
            return increment(new IntegerType(-count));

        DeltaCausalCounter delta = new DeltaCausalCounter(getReplicaID());

        Queue<Timestamp> dotsRemove = new LinkedList<>();
        Integer maxPrevValue = null;

        Iterator<Map.Entry<Timestamp, SerializableType>> it = dots.getDotStore();
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            Timestamp dot = pair.getKey();
            IntegerType value = (IntegerType) pair.getValue();

            if (dot.getReplicaID().equals(getReplicaID())) {
                maxPrevValue = max(value.getValue(), maxPrevValue);
                dotsRemove.add(dot);
            }
        }

        for (Timestamp dotRem : dotsRemove)
            delta.dots.merge(dots.removeDot(dotRem));


        // Subtracts from the largest old own total, e.g. an own entry of 5 with count 8 gives -3;
        // with no own entry the result is -count.
        IntegerType newValue = new IntegerType(calcNewValue(maxPrevValue, count, false));
        delta.dots.merge(dots.add(getReplicaID(), newValue));

        return delta;
    }

    public DeltaCausalCounter decrement(int count) {
        return decrement(new IntegerType(count));
    }

    @Override
    public DeltaCausalCounter reset() {
        // As with increment and decrement, the returned delta's kernel is the result of the kernel
        // call, here removeAll.
        DeltaCausalCounter delta = new DeltaCausalCounter(getReplicaID());
        delta.dots = dots.removeAll();
        return delta;
    }

    @Override
    public DeltaCausalCounter copy() {
        // Builds from copies of the context and the kernel and keeps the tombstone flag.
        DeltaCausalCounter delta = new DeltaCausalCounter(getCausalContext().copy(), tombstone);
        delta.dots = dots.copy();
        return delta;
    }

    @Override
    public void serialize(ByteBuf in) throws IOException {
        serializer.serialize(this, in);
    }

    @Override
    public CausalContext getCausalContext() {
        return dots.getCausalContext();
    }

    @Override
    public DeltaCausalCounter generateDelta(VersionVector vv) {
        // Sends each entry whose dot vv does not contain; the context is compacted once after all
        // entries are put.
        DeltaCausalCounter delta = new DeltaCausalCounter(state.getReplicaID());

        Iterator<Map.Entry<Timestamp, SerializableType>> it = dots.getDotStore();
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            Timestamp dot = pair.getKey();
            IntegerType value = (IntegerType) pair.getValue();

            if (!vv.contains(dot))
                delta.dots.putDot(dot, value);
        }
        delta.dots.getCausalContext().compact();
        return delta;
    }

    @Override
    public DeltaCausalCounter generateMinimumDelta(DeltaCausalBasedCRDT delta) {
        // Only another DeltaCausalCounter is accepted; any other type throws CRDTNotValidException
        // naming the delta's type.
        if (!(delta instanceof DeltaCausalCounter crdt))
            throw new CRDTNotValidException(delta.getType().toString());

        // The merge test at the end runs on a copy of this kernel, so trimming never changes this
        // replica.
        Iterator<Map.Entry<Timestamp, SerializableType>> it = crdt.dots.getDotStore();

        // Keeps the incoming delta's replica ID and tombstone, and of its dots only those this
        // replica's context has not seen.
        DeltaCausalCounter minimalDelta = new DeltaCausalCounter(delta.getReplicaID(), delta.hasTombstone());
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            Timestamp ts = pair.getKey();
            SerializableType value = pair.getValue();

            if (!dots.getCausalContext().contains(ts)) {
                minimalDelta.dots.putDot(ts, value);
            }
        }
        // When the delta changes this replica's dots, its context goes along too, so the dots it
        // supersedes or removes are dropped at the receiver as well.
        if (dots.copy().merge(crdt.dots))
            minimalDelta.dots.getCausalContext().merge(crdt.dots.getCausalContext());
        return minimalDelta;
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT delta) {
        if (!(delta instanceof DeltaCausalCounter crdt))
            throw new CRDTNotValidException(delta.getType().toString());

        // The kernel merge decides the result, except that a tombstoned delta merged into a
        // replica left with no entries also sets the flag and reports a change.
        boolean changed = dots.merge(crdt.dots);

        if (delta.hasTombstone() && isBottom()) {
            changed = true;
            this.setTombstone(true);
        }

        return changed;
    }

    public static ISerializer<DeltaCausalCounter> serializer = new ISerializer<DeltaCausalCounter>() {
        @Override
        public void serialize(DeltaCausalCounter counter, ByteBuf out) throws IOException {
            // Field order must match deserialize: tombstone, replica ID, type tag, kernel.
            out.writeBoolean(counter.tombstone);
            ReplicaID.serializer.serialize(counter.getReplicaID(), out);
            CRDTsTypes.serializer.serialize(counter.getType(), out);
            CausalKernel.serializer.serialize(counter.dots, out);
        }

        @Override
        public DeltaCausalCounter deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            boolean tombstone = in.readBoolean();
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);

            // The type tag is checked before the kernel is read, so a mismatch throws without
            // reading further.
            if (type != TYPE) {
                throw new CRDTNotValidException(type.toString());
            }

            CausalKernel kernel = CausalKernel.serializer.deserialize(in);
            // The fresh kernel from this constructor is replaced by the one read from the buffer.
            DeltaCausalCounter crdt = new DeltaCausalCounter(replicaID);
            crdt.dots = kernel;

            crdt.tombstone = tombstone;
            return crdt;
        }
    };

    @Override
    public boolean isBottom() {
        // True when the kernel holds no entries, whatever its context has recorded.
        return dots.getDotStoreSize() == 0;
    }

    /**
     * Null-tolerant maximum: a null on either side returns the other, e.g. max(4, null) is 4, and
     * two nulls give null.
     */
    private Integer max(Integer value, Integer maxPrevValue) {
        if (value == null)
            return maxPrevValue;
        if (maxPrevValue == null)
            return value;
        return Math.max(value, maxPrevValue);
    }

    /**
     * A null maxPrevValue means this replica had no entry yet, so the result starts from zero:
     * increment by 3 gives 3 and decrement by 3 gives -3; the int arithmetic wraps on overflow.
     */
    private Integer calcNewValue(Integer maxPrevValue, int amount, boolean isIncrement) {
        if (maxPrevValue == null)
            return isIncrement ? amount : -amount;
        return isIncrement ? maxPrevValue + amount : maxPrevValue - amount;
    }
}
