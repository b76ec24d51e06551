/*
 * Keeps a set of values as a causal kernel of dot-to-value entries; each mutator changes the local
 * kernel and returns a new DeltaAWORSet holding only the kernel pieces that change produced.
 * Replicas exchange these deltas: the sender builds one with generateDelta from a version vector
 * or trims a received one with generateMinimumDelta, and the receiver applies it with mergeDelta.
 * Membership and iteration read the values currently in the kernel. The static serializer writes
 * and reads the tombstone flag, replica ID, type tag and kernel in that fixed order.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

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

public class DeltaAWORSet extends DeltaCausalBasedCRDT {
    private static final Logger logger = LogManager.getLogger(DeltaAWORSet.class);
    private static final CRDTsTypes TYPE = CRDTsTypes.DAWORSET;

    /**
     * Holds every element as dot-to-value entries plus a causal context; getCausalContext and
     * isBottom read this kernel, not the inherited state field.
     */
    private CausalKernel dots;

    /**
     * Used by copy to carry the tombstone flag; the public constructors leave the flag as the
     * superclass sets it.
     */
    protected DeltaAWORSet(CausalContext state, boolean tombstone) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
        this.tombstone = tombstone;
    }

    protected DeltaAWORSet(ReplicaID replicaID, boolean tombstone) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
        this.tombstone = tombstone;
    }

    public DeltaAWORSet(CausalContext state) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
    }

    public DeltaAWORSet(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
    }

    /**
     * The delta returned by add is discarded, so initialValue exists only in this replica's local
     * kernel.
     */
    public DeltaAWORSet(ReplicaID replicaID, SerializableType initialValue) {
        super(TYPE, replicaID);
        this.dots = new CausalKernel(state);
        add(initialValue);
    }

    public DeltaAWORSet(CausalContext state, SerializableType initialValue) {
        super(TYPE, state);
        this.dots = new CausalKernel(state);
        add(initialValue);
    }

    /**
     * Builds the delta in two steps: first the entries removed for equal values already present,
     * then the entry add places for this replica merged in, so a receiver drops the old entries
     * and gains the new one in a single merge.
     */
    public DeltaAWORSet add(SerializableType element) {
        DeltaAWORSet delta = new DeltaAWORSet(getReplicaID());
        delta.dots = dots.removeWithValue(element);
        delta.dots.merge(dots.add(replicaID, element));
        return delta;
    }

    public DeltaAWORSet remove(SerializableType element) {
        DeltaAWORSet delta = new DeltaAWORSet(getReplicaID());
        delta.dots = dots.removeWithValue(element);
        return delta;
    }

    /**
     * Scans every value with equals, so the cost grows with the number of entries; the argument
     * must be non-null because its equals is called.
     */
    public boolean lookup(SerializableType element) {
        Iterator<SerializableType> it = dots.getIterator();

        while (it.hasNext()) {
            SerializableType value = it.next();
            if (element.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public Iterator<SerializableType> iterator() {
        return dots.getIterator();
    }

    public Collection<SerializableType> values() { return dots.getValues(); }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT delta) {
        // Only another DeltaAWORSet can be merged; any other type throws CRDTNotValidException
        // naming the delta's type.
        if (!(delta instanceof DeltaAWORSet crdt))
            throw new CRDTNotValidException(delta.getType().toString());

        boolean changed = dots.merge(crdt.dots);

        // Checked after the kernel merge: a tombstoned delta marks this replica only when it is
        // left with no entries, so merging it into a set still holding a value leaves the flag
        // unset.
        if (delta.hasTombstone() && isBottom()) {
            changed = true;
            this.setTombstone(true);
        }

        return changed;
    }

    @Override
    public DeltaAWORSet reset() {
        DeltaAWORSet delta = new DeltaAWORSet(getReplicaID());
        delta.dots = dots.removeAll();
        return delta;
    }

    @Override
    public DeltaAWORSet copy() {
        // Builds from copies of both the context and the kernel and keeps the tombstone flag.
        DeltaAWORSet delta = new DeltaAWORSet(getCausalContext().copy(), tombstone);
        delta.dots = dots.copy();
        return delta;
    }

    @Override
    public void serialize(ByteBuf in) throws IOException {
        serializer.serialize(this,in);
    }

    @Override
    public DeltaAWORSet generateDelta(VersionVector vv) {
        // Collects each entry whose dot vv does not contain, e.g. with vv covering one replica's
        // dots up to 3, that replica's entry at dot 4 is sent and its entry at dot 2 is not.
        DeltaAWORSet delta = new DeltaAWORSet(state.getReplicaID());

        Iterator<Map.Entry<Timestamp, SerializableType>> it = dots.getDotStore();
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            Timestamp dot = pair.getKey();
            SerializableType value = pair.getValue();

            if (!vv.contains(dot))
                delta.dots.putDot(dot,value);
        }
        delta.dots.getCausalContext().compact();
        return delta;
    }

    @Override
    public DeltaAWORSet generateMinimumDelta(DeltaCausalBasedCRDT delta) {
        if (!(delta instanceof DeltaAWORSet crdt))
            throw new CRDTNotValidException(delta.getType().toString());

        // Keeps only the incoming entries whose dot this replica's context lacks; the later merge
        // test runs on a copy of the kernel, so building the trimmed delta leaves this replica
        // unchanged.
        Iterator<Map.Entry<Timestamp, SerializableType>> it = crdt.dots.getDotStore();

        // The trimmed delta keeps the incoming delta's replica ID and tombstone flag.
        DeltaAWORSet minimalDelta = new DeltaAWORSet(delta.getReplicaID(), delta.hasTombstone());
        while (it.hasNext()) {
            Map.Entry<Timestamp, SerializableType> pair = it.next();
            Timestamp ts = pair.getKey();
            SerializableType value = pair.getValue();

            if (!dots.getCausalContext().contains(ts)) {
                minimalDelta.dots.putDot(ts,value);
            }
        }
        // When the delta changes this replica's dots, its context goes along too, so the dots it
        // supersedes or removes are dropped at the receiver as well.
        if (dots.copy().merge(crdt.dots))
            minimalDelta.dots.getCausalContext().merge(crdt.dots.getCausalContext());
        return minimalDelta;
    }

    public static ISerializer<DeltaAWORSet> serializer = new ISerializer<DeltaAWORSet>() {
        @Override
        public void serialize(DeltaAWORSet counter, ByteBuf out) throws IOException {
            out.writeBoolean(counter.tombstone);
            ReplicaID.serializer.serialize(counter.getReplicaID(),out);
            CRDTsTypes.serializer.serialize(counter.getType(),out);
            CausalKernel.serializer.serialize(counter.dots, out);
        }

        @Override
        public DeltaAWORSet deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            boolean tombstone = in.readBoolean();
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);

            // The type tag is checked before the kernel is read, so a mismatched type throws
            // without reading further.
            if (type != TYPE) {
                throw new CRDTNotValidException(type.toString());
            }

            CausalKernel kernel = CausalKernel.serializer.deserialize(in);
            // The fresh kernel built by this constructor is replaced by the one read from the
            // buffer.
            DeltaAWORSet crdt = new DeltaAWORSet(replicaID);
            crdt.dots = kernel;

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
        // True when the kernel holds no entries, whatever its context has recorded.
        return dots.getDotStoreSize() == 0;
    }
}
