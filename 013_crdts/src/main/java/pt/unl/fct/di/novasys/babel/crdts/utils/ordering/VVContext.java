/*
 * Holds one replica's ID and its version vector, and issues that replica's next timestamp.
 * incClock reads the replica's own entry, adds one and records the result. Because an absent entry
 * reads as -1, successive calls on a fresh vector give 0, 1, 2.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.ordering;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

/**
 * Implementation of type @VVState.
 */
public class VVContext implements VVState {
    protected final ReplicaID replicaID;
    protected VersionVector vv;

    public VVContext(ReplicaID replicaID) {
        this.replicaID = replicaID;
        this.vv = new VersionVector();
    }

    @Override
    public ReplicaID getReplicaID() {
        return this.replicaID;
    }

    @Override
    public Integer getVVEntry(ReplicaID replicaID) {
        return this.vv.getEntry(replicaID);
    }

    @Override
    public Timestamp getVVTimestamp(ReplicaID replicaID) {
        // A replica that has never been seen yields counter -1.
        return new Timestamp(replicaID, this.vv.getEntry(replicaID));
    }

    @Override
    public VersionVector getVV() {
        // Returns the live vector, so changes made through it alter this context; getVVCopy gives
        // an independent one.
        return this.vv;
    }

    @Override
    public VersionVector getVVCopy() {
        return this.vv.copy();
    }

    @Override
    public Timestamp incClock() {
        Integer lastCount = this.vv.getEntry(replicaID);
        Timestamp ts = new Timestamp(replicaID, lastCount.intValue() + 1);
        this.updateTs(ts);
        return ts;
    }

    @Override
    public void updateTs(Timestamp ts) {
        this.vv.updateTs(ts);
    }

    @Override
    public void updateVV(VersionVector vv) {
        this.vv.updateVV(vv);
    }

    @Override
    public void mergeTs(Timestamp ts) {
        if(ts != null) this.updateTs(ts);
    }

}
