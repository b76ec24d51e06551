/*
 * Implements a boolean flag as a delta CRDT whose state is a CausalKernel of dots sharing one
 * causal context. enable and disable build a delta that empties the observed dots, and enable also
 * adds one new dot; mergeDelta folds such deltas in through the kernel's merge. generateDelta and
 * generateMinimumDelta decide which dots a peer still lacks. The serializer writes the tombstone
 * flag, replica id, type tag and kernel, so deserialize can check the type and rebuild the kernel.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalKernel;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.BooleanType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Enable-wins flag over a CausalKernel: enable replaces every observed dot with one fresh dot,
 * disable removes every observed dot. The flag is true while any dot is live, so an enable
 * concurrent with a disable wins.
 */
public class DeltaEWFlag extends DeltaCausalBasedCRDT {
    private static final CRDTsTypes TYPE = CRDTsTypes.DEWFLAG;

    /**
     * This kernel is replaced wholesale by copy, deserialize and the delta builders, so
     * getCausalContext reads the context from this kernel rather than from the one passed at
     * construction.
     */
    private CausalKernel dots;

    public DeltaEWFlag(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
    }

    public DeltaEWFlag(CausalContext state) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
    }

    /**
     * The delta returned by enable is not kept.
     */
    public DeltaEWFlag(CausalContext state, boolean enabled) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
        if (enabled)
            enable();
    }

    protected DeltaEWFlag(CausalContext state, boolean enabled, boolean tombstone) {
        this(state, enabled);
        this.tombstone = tombstone;
    }

    protected DeltaEWFlag(ReplicaID replicaID, boolean enabled, boolean tombstone) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
        if (enabled)
            enable();
        this.tombstone = tombstone;
    }

    public DeltaEWFlag enable() {
        DeltaEWFlag delta = new DeltaEWFlag(getReplicaID());
        // The remove-all delta is taken before the add, so the dot the add creates is not among
        // the dots it removes.
        delta.dots = dots.removeAll();
        delta.dots.merge(dots.add(replicaID, new BooleanType(true)));
        return delta;
    }

    public DeltaEWFlag disable() {
        DeltaEWFlag delta = new DeltaEWFlag(getReplicaID());
        delta.dots = dots.removeAll();
        return delta;
    }

    /**
     * Counts live dots only; the stored BooleanType value is never read, so any live dot means
     * true.
     */
    public boolean readFlag() {
        return dots.getDotStoreSize() > 0;
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT delta) {
        // Mixing CRDT types is refused, and the exception carries the delta's type name.
        if (!(delta instanceof DeltaEWFlag crdt))
            throw new CRDTNotValidException(delta.getType().toString());

        boolean changed = dots.merge(crdt.dots);

        // A tombstone from the delta is adopted only if no dot is left after the merge; in that
        // case the merge counts as a change even if the kernel did not change.
        if (delta.hasTombstone() && isBottom()) {
            changed = true;
            this.setTombstone(true);
        }

        return changed;
    }

    @Override
    public DeltaEWFlag reset() {
        return disable();
    }

    @Override
    public DeltaEWFlag copy() {
        // The copy is built with enabled false so no dot is added, and then its kernel is swapped
        // for a copy of this one.
        DeltaEWFlag delta = new DeltaEWFlag(getCausalContext().copy(), false, tombstone);
        delta.dots = dots.copy();
        return delta;
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public DeltaEWFlag generateDelta(VersionVector vv) {
        // Collects the dots whose timestamps the peer's version vector lacks; a peer that has seen
        // every dot gets a delta with no dots.
        DeltaEWFlag delta = new DeltaEWFlag(state.getReplicaID());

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
    public DeltaEWFlag generateMinimumDelta(DeltaCausalBasedCRDT delta) {
        if (!(delta instanceof DeltaEWFlag crdt))
            throw new CRDTNotValidException(delta.getType().toString());

        Iterator<Map.Entry<Timestamp, SerializableType>> it = crdt.dots.getDotStore();

        // Keeps the incoming delta's replica id and tombstone, and starts with no dots.
        DeltaEWFlag minimalDelta = new DeltaEWFlag(delta.getReplicaID(), false, delta.hasTombstone());
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            // Dots that this replica's context already covers are dropped.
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
    public static ISerializer<DeltaEWFlag> serializer = new ISerializer<DeltaEWFlag>() {
        @Override
        public void serialize(DeltaEWFlag flag, ByteBuf out) throws IOException {
            out.writeBoolean(flag.tombstone);
            ReplicaID.serializer.serialize(flag.getReplicaID(), out);
            CRDTsTypes.serializer.serialize(flag.getType(), out);
            CausalKernel.serializer.serialize(flag.dots, out);
        }

        @Override
        public DeltaEWFlag deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            boolean tombstone = in.readBoolean();
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);

            if (type != TYPE)
                throw new CRDTNotValidException(type.toString());

            // Starts from a fresh flag, replaces its kernel with the decoded one, and then
            // restores the tombstone that was read first.
            DeltaEWFlag crdt = new DeltaEWFlag(replicaID);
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
        // True when no dot is live, which is also exactly when readFlag returns false.
        return dots.getDotStoreSize() == 0;
    }
}
