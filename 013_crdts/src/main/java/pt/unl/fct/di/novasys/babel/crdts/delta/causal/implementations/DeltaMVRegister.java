/*
 * Implements a register that can hold several values at once as a delta CRDT over a CausalKernel.
 * assign builds a delta that clears every observed dot and adds a dot for the new value, and reset
 * builds one that only clears. mergeDelta applies deltas through the kernel's merge, so values
 * assigned concurrently on different replicas survive side by side. Delta generation picks the
 * dots a peer lacks, and the serializer uses the same layout and type check as DeltaEWFlag.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalKernel;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Multi-value register over a CausalKernel: an assign replaces every value this replica has
 * observed with one fresh dot, so concurrent assigns are all kept.
 */
public class DeltaMVRegister extends DeltaCausalBasedCRDT {
    private static final CRDTsTypes TYPE = CRDTsTypes.DMVREGISTER;

    /**
     * This kernel is swapped out by copy, deserialize and the delta builders; getCausalContext
     * reads from it, not from the context given to the constructor.
     */
    private CausalKernel dots;

    public DeltaMVRegister(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
    }

    /**
     * Assigning at construction gives the register one value; the delta that assign returns is
     * dropped.
     */
    public DeltaMVRegister(ReplicaID replicaID, SerializableType initialValue) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
        assign(initialValue);
    }

    public DeltaMVRegister(CausalContext state) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
    }

    public DeltaMVRegister(CausalContext state, SerializableType initialValue) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
        assign(initialValue);
    }

    protected DeltaMVRegister(CausalContext state, boolean tombstone) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
        this.tombstone = tombstone;
    }

    protected DeltaMVRegister(ReplicaID replicaID, boolean tombstone) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
        this.tombstone = tombstone;
    }

    public DeltaMVRegister assign(SerializableType value) {
        DeltaMVRegister delta = new DeltaMVRegister(getReplicaID());
        // Removal is captured before the add, so the new value's dot survives the merge into the
        // delta.
        delta.dots = dots.removeAll();
        delta.dots.merge(dots.add(replicaID, value));
        return delta;
    }

    /**
     * Values are collected into a set, so equal values held by different dots appear once; an
     * empty set means there is no live dot.
     */
    public Set<SerializableType> get() {
        return new HashSet<>(dots.getValues());
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT delta) {
        // Only another DeltaMVRegister can be merged, and the exception carries the other type's
        // name.
        if (!(delta instanceof DeltaMVRegister crdt))
            throw new CRDTNotValidException(delta.getType().toString());

        boolean changed = dots.merge(crdt.dots);

        // The tombstone carried by the delta is taken only if the register is empty after merging,
        // and taking it alone reports a change.
        if (delta.hasTombstone() && isBottom()) {
            changed = true;
            this.setTombstone(true);
        }

        return changed;
    }

    @Override
    public DeltaMVRegister reset() {
        // This matches the first half of assign: a delta that removes every observed value and
        // adds nothing.
        DeltaMVRegister delta = new DeltaMVRegister(getReplicaID());
        delta.dots = dots.removeAll();
        return delta;
    }

    @Override
    public DeltaMVRegister copy() {
        // The protected constructor adds no value, so the copy's content is just the copied
        // kernel.
        DeltaMVRegister delta = new DeltaMVRegister(getCausalContext().copy(), tombstone);
        delta.dots = dots.copy();
        return delta;
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public DeltaMVRegister generateDelta(VersionVector vv) {
        // The delta is built with a fresh context under this replica's id; only dots unknown to vv
        // go in, and its context is compacted before it is returned.
        DeltaMVRegister delta = new DeltaMVRegister(state.getReplicaID());

        Iterator<Map.Entry<Timestamp, SerializableType>> it = dots.getDotStore();
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            if (!vv.contains(pair.getKey()))
                delta.dots.putDot(pair.getKey(), pair.getValue());
        }
        delta.dots.getCausalContext().compact();
        return delta;
    }

    @Override
    public DeltaMVRegister generateMinimumDelta(DeltaCausalBasedCRDT delta) {
        if (!(delta instanceof DeltaMVRegister crdt))
            throw new CRDTNotValidException(delta.getType().toString());

        Iterator<Map.Entry<Timestamp, SerializableType>> it = crdt.dots.getDotStore();

        // Carries the sender's replica id and tombstone rather than this replica's.
        DeltaMVRegister minimalDelta = new DeltaMVRegister(delta.getReplicaID(), delta.hasTombstone());
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            // Only values whose dots this replica has not seen are forwarded.
            if (!dots.getCausalContext().contains(pair.getKey()))
                minimalDelta.dots.putDot(pair.getKey(), pair.getValue());
        }
        // When the delta changes this replica's dots, its context goes along too, so the dots it
        // supersedes or removes are dropped at the receiver as well.
        if (dots.copy().merge(crdt.dots))
            minimalDelta.dots.getCausalContext().merge(crdt.dots.getCausalContext());
        return minimalDelta;
    }

    /**
     * Wire order is tombstone, replica ID, type, kernel.
     */
    public static ISerializer<DeltaMVRegister> serializer = new ISerializer<DeltaMVRegister>() {
        @Override
        public void serialize(DeltaMVRegister register, ByteBuf out) throws IOException {
            out.writeBoolean(register.tombstone);
            ReplicaID.serializer.serialize(register.getReplicaID(), out);
            CRDTsTypes.serializer.serialize(register.getType(), out);
            CausalKernel.serializer.serialize(register.dots, out);
        }

        @Override
        public DeltaMVRegister deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            boolean tombstone = in.readBoolean();
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);

            if (type != TYPE)
                throw new CRDTNotValidException(type.toString());

            // The register built here only supplies identity; the decoded kernel and tombstone
            // overwrite its empty state.
            DeltaMVRegister crdt = new DeltaMVRegister(replicaID);
            crdt.dots = CausalKernel.serializer.deserialize(in);
            crdt.tombstone = tombstone;
            return crdt;
        }
    };

    @Override
    public CausalContext getCausalContext() {
        return dots.getCausalContext();
    }

    @Override
    public boolean isBottom() {
        // Bottom means there is no live dot, so get() would return an empty set.
        return dots.getDotStoreSize() == 0;
    }
}
