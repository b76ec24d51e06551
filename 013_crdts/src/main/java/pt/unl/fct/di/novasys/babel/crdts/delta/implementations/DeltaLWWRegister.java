/*
 * Holds one string under last-writer-wins rules: each write draws a timestamp from the replica's
 * VVState clock and replaces the value only when the held timestamp isSmaller than the new one.
 * assign returns a delta carrying the winning value and timestamp. generateDelta returns a copy
 * only when the caller's version vector lacks the held timestamp. mergeDelta adopts an incoming
 * value with a larger timestamp and feeds that timestamp into the local clock state. The
 * serializer writes the replica id, type tag, timestamp and value, and deserialize reads them back
 * in that order.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaLWWRegister extends DeltaBasedCRDT {

    public static final CRDTsTypes TYPE=CRDTsTypes.DLWWREGISTER;

    private String register;
    private Timestamp ts;

    /**
     * Every constructor takes its first ts from incClock, so a new register starts stamped by the
     * clock and holds either the empty string or a copy of the given value.
     */
    public DeltaLWWRegister(ReplicaID replicaID) {
        super(TYPE, replicaID);
        register = new String();
        ts = state.incClock();
    }

    public DeltaLWWRegister(ReplicaID replicaID, String value) {
        super(TYPE, replicaID);
        register = new String(value);
        ts = state.incClock();
    }

    public DeltaLWWRegister(VVState state) {
        super(TYPE, state);
        register = new String();
        ts = this.state.incClock();
    }

    public DeltaLWWRegister(VVState state, String value) {
        super(TYPE, state);
        register = new String(value);
        ts = this.state.incClock();
    }

    @Override
    public GenericCRDT copy() {
        // Built through the VVState constructor, which itself calls incClock, before the value and
        // timestamp are overwritten with this register's.
        var register = new DeltaLWWRegister(state);
        register.register = this.register;
        register.ts = this.ts;
        return register;
    }

    public String get() {
        return register;
    }

    /**
     * Synchronized like mergeDelta, so the compare-and-replace of ts and register does not
     * interleave with a merge. If the held ts is not smaller than the new clock value, neither
     * this register nor the delta takes the value, and the delta keeps what its own constructor
     * set.
     */
    public synchronized DeltaLWWRegister assign(String value) {
        DeltaLWWRegister delta = new DeltaLWWRegister(state.getReplicaID());
        Timestamp ts = state.incClock();
        Timestamp currentTs = this.ts;
        if (currentTs == null || currentTs.isSmaller(ts)) {
            delta.ts = ts;
            delta.register = value;
            this.ts = ts;
            this.register = value;
        }
        return delta;
    }

    @Override
    public synchronized boolean mergeDelta(DeltaBasedCRDT crdt) throws CRDTNotValidException {
        if (!(crdt instanceof DeltaLWWRegister))
            throw new CRDTNotValidException(crdt.getType().toString());

        var other = (DeltaLWWRegister) crdt;

        boolean changed = false;

        Timestamp otherTs = other.ts;
        Timestamp currentTs = this.ts;
        // A null local ts always yields to the incoming pair, and a null incoming ts never
        // replaces a non-null local one; otherwise the incoming pair wins only when the local ts
        // isSmaller than it.
        if (currentTs == null || (otherTs != null && currentTs.isSmaller(otherTs))) {
            this.register = other.register;
            this.ts = otherTs;
            changed = true;
        }

        // Runs whether or not the value was adopted, so the replica's clock state records every
        // timestamp it receives.
        state.mergeTs(other.ts);
        return changed;
    }

    @Override
    public DeltaLWWRegister generateDelta(VersionVector vv) {
        // When vv contains ts the receiver already has this write, so it gets a register built
        // from the replica id alone instead of a copy.
        if (this.ts != null && !vv.contains(this.ts)) {
            return (DeltaLWWRegister) this.copy();
        } else
            return new DeltaLWWRegister(state.getReplicaID());
    }

    public static ISerializer<DeltaLWWRegister> serializer = new ISerializer<>() {

        @Override
        public void serialize(DeltaLWWRegister reg, ByteBuf out) throws IOException {
            ReplicaID.serializer.serialize(reg.getReplicaState().getReplicaID(), out);
            CRDTsTypes.serializer.serialize(reg.getType(), out);
            Timestamp.serializer.serialize(reg.ts, out);
            Utils.encodeUTF8(reg.register, out);
        }

        @Override
        public DeltaLWWRegister deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            // Stops on any type tag other than DLWWREGISTER, before the timestamp or value bytes
            // are read.
            if (type != TYPE)
                throw new CRDTNotValidException(type.toString());
            Timestamp ts = Timestamp.serializer.deserialize(in);
            String register = Utils.decodeUTF8(in);

            DeltaLWWRegister reg = new DeltaLWWRegister(replicaID);
            reg.ts = ts;
            reg.register = register;

            return reg;
        }
    };

    @Override
    public void serialize(ByteBuf in) throws IOException {
        DeltaLWWRegister.serializer.serialize(this, in);
    }
}
