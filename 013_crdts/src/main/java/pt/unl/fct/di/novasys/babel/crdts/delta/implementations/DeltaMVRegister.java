/*
 * A delta-based multi-value register of strings: each value is paired with the timestamp that
 * wrote it, and a version vector records the timestamps whose writes were applied here. assign
 * replaces all values with one new pair and returns a delta holding only that pair. mergeDelta
 * combines another register's pairs. It drops any pair that one side has seen but no longer holds,
 * so concurrent writes survive side by side. generateDelta sends either nothing or a full copy.
 * The serializer writes type, replica id, version vector and then the pairs, and deserialize must
 * read them back in that same order.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.interfaces.DeltaMVRegisterI;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.state.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.state.utils.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.state.utils.VVReplicaState;
import pt.unl.fct.di.novasys.babel.crdts.state.utils.VersionVector;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ValueTsPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaMVRegister extends DeltaBasedCRDT implements DeltaMVRegisterI {

    public static final CRDTsTypes TYPE = CRDTsTypes.DMVREGISTER;

    /**
     * Current value/timestamp pairs; more than one pair means concurrent writes that have not been
     * overwritten yet. It is a concurrent key set, so it can be iterated while another thread
     * changes it.
     */
    private Set<ValueTsPair<StringType>> registers;
    /**
     * Timestamps of applied writes, kept even after their pair is overwritten; mergeDelta relies
     * on this to tell an overwritten pair from one it has never seen.
     */
    private VersionVector vv;

    public DeltaMVRegister(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.registers = ConcurrentHashMap.newKeySet();
        this.vv = new VersionVector();
    }

    public DeltaMVRegister(VVReplicaState state) {
        super(TYPE, state);
        this.registers = ConcurrentHashMap.newKeySet();
        this.vv = new VersionVector();
    }

    /**
     * Starts with one value written through assign, so the version vector already holds that
     * write's timestamp.
     */
    public DeltaMVRegister(ReplicaID replicaID, String value) {
        super(TYPE, replicaID);
        this.registers = ConcurrentHashMap.newKeySet();
        this.vv = new VersionVector();
        assign(value);
    }

    @Override
    public Set<String> get() {
        // Equal strings written at different timestamps collapse into one entry, so the result can
        // be smaller than registers.
        Set<String> auxSet = new HashSet<>(registers.size());
        registers.forEach(p -> auxSet.add(p.getValue().getValue()));
        return auxSet;
    }

    /**
     * Replaces all current values with the given one, tagged with a new timestamp,
     * and returns a delta holding only that value.
     **/
    @Override
    public DeltaMVRegisterI assign(String value) {
        DeltaMVRegister delta = new DeltaMVRegister(this.getReplicaID());

        // Each assign draws a fresh timestamp from the replica clock, and the delta and the local
        // state get the same pair.
        Timestamp ts = this.getReplicaState().incClock();

        // If the vector already holds this timestamp, nothing changes and the still-empty delta is
        // returned.
        if (this.vv.contains(ts))
            return delta;

        ValueTsPair<StringType> pair = new ValueTsPair<>(new StringType(value), ts);

        delta.registers.add(pair);
        delta.vv.updateTs(ts);

        // Clearing first makes the new write overwrite every concurrent value known locally.
        registers.clear();
        registers.add(pair);
        vv.updateTs(ts);

        return delta;
    }

    @Override
    public DeltaMVRegister generateDelta(VersionVector vv) {
        // A peer whose vector is greater than or equal to this one already has every write here
        // and gets an empty delta. Any other peer gets a copy of the whole state, not just the
        // part it lacks.
        if (vv.isVVGreaterOrEquals(this.vv))
            return new DeltaMVRegister(this.getReplicaID()); //empty delta
        return (DeltaMVRegister) this.copy();
    }

    @Override
    public DeltaMVRegister mergeDelta(DeltaBasedCRDT crdt) throws CRDTNotValidException {

        if (!(crdt instanceof DeltaMVRegister))
            throw new CRDTNotValidException(crdt.getType().toString());

        DeltaMVRegister other = (DeltaMVRegister) crdt;

        Set<ValueTsPair<StringType>> keptValues = ConcurrentHashMap.newKeySet();

        // A local pair is dropped when the other's vector holds its timestamp but the other no
        // longer holds the pair, meaning the other overwrote it. Example: here {a@r1:1}, other
        // {b@r2:1} with vector {r1:1, r2:1}; a is dropped and b kept, giving {b}. If the other's
        // vector were only {r2:1}, both a and b are kept.
        for (ValueTsPair<StringType> pair : this.registers) {
            StringType value = pair.getValue();
            Timestamp ts = pair.getTs();

            // If the other has already seen this add
            if (other.vv.contains(ts) && !other.registers.stream().anyMatch(e -> e.getTs().isEqual(ts)))
                continue;

            keptValues.add(new ValueTsPair<>(value, ts));
        }

        Timestamp lastTs = null;

        // Mirror check for the incoming pairs, which also tracks the largest timestamp the other
        // holds so the clock can catch up.
        for (ValueTsPair<StringType> pair : other.registers) {
            StringType value = pair.getValue();
            Timestamp ts = pair.getTs();

            if (lastTs == null || lastTs.isSmaller(ts))
                lastTs = ts;

            // If it has nothing new
            if (this.vv.contains(ts) && !this.registers.stream().anyMatch(e -> e.getTs().isEqual(ts)))
                continue;

            keptValues.add(new ValueTsPair<>(value, ts));
        }
        // The set is replaced only after both passes, so each check reads the registers as they
        // were before the merge.
        this.registers.clear();
        this.registers.addAll(keptValues);

        // Vectors are joined only after the set is rebuilt, because both checks need each side's
        // own pre-merge vector.
        this.vv.updateVV(other.vv);
        this.getReplicaState().mergeTs(lastTs);

        return this;
    }

    @Override
    public GenericCRDT copy() {
        // The copy gets the same pairs and a vector updated from this one.
        DeltaMVRegister copy = new DeltaMVRegister(this.getReplicaState());
        copy.registers.addAll(this.registers);
        copy.vv.updateVV(this.vv);
        return copy;
    }

    public static ISerializer<DeltaMVRegister> serializer = new ISerializer<DeltaMVRegister>() {
        @Override
        public void serialize(DeltaMVRegister reg, ByteBuf out) throws IOException {
            // Write order here is the wire format; deserialize reads the same fields in the same
            // order.
            CRDTsTypes.serializer.serialize(reg.getType(), out);
            ReplicaID.serializer.serialize(reg.getReplicaState().getReplicaID(), out);

            VersionVector.serializer.serialize(reg.vv, out);

            out.writeInt(reg.registers.size());

            for (ValueTsPair<StringType> pair : reg.registers) {
                StringType element = pair.getValue();
                Timestamp ts = pair.getTs();

                element.serialize(out);
                Timestamp.serializer.serialize(ts, out);
            }
        }

        @Override
        public DeltaMVRegister deserialize(ByteBuf in) throws IOException, CRDTNotValidException {

            // Type and replica id are read before the type check, so both are consumed from the
            // buffer even when the check throws.
            CRDTsTypes type = (CRDTsTypes) CRDTsTypes.serializer.deserialize(in);
            ReplicaID replicaID = (ReplicaID) ReplicaID.serializer.deserialize(in);

            if (type != DeltaMVRegister.TYPE)
                throw new CRDTNotValidException(type.toString());

            DeltaMVRegister reg = new DeltaMVRegister(replicaID);
            VersionVector vv = (VersionVector) VersionVector.serializer.deserialize(in);
            // The decoded vector replaces the empty one the constructor created.
            reg.vv = vv;

            int sizeRegisters = in.readInt();

            for (int i = 0; i < sizeRegisters; i++) {

                // Values are always decoded as strings, matching the StringType elements serialize
                // writes.
                StringType element = (StringType) SerializableType.deserializeDataType(DataTypes.STRING, in);
                Timestamp ts = (Timestamp) Timestamp.serializer.deserialize(in);

                reg.registers.add(new ValueTsPair<>(element, ts));
            }
            return reg;
        }

    };

    @Override
    public void serialize(ByteBuf in) throws IOException {
        serializer.serialize(this, in);
    }

}
