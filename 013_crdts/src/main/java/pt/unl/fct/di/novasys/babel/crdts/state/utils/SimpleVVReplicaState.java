/*
 * Holds one replica's identity and a version vector, issuing timestamps for local events and
 * folding in timestamps or vectors received from elsewhere.
 */
package pt.unl.fct.di.novasys.babel.crdts.state.utils;

public class SimpleVVReplicaState implements VVReplicaState {

    private ReplicaID replicaID;
    private VersionVector vv;


    public SimpleVVReplicaState(ReplicaID replicaID) {
        this.replicaID = replicaID;
        this.vv = new VersionVector();
    }

    @Override
    public ReplicaID getReplicaID() {
        return this.replicaID;
    }

    @Override
    public VersionVector getVersionVector() {
        return this.vv.copy();
    }

    @Override
    public Timestamp incClock() {
        // The next timestamp is this replica's current entry plus one (entry 4 gives timestamp 5),
        // recorded before being returned.
        Integer lastCount = this.vv.getEntry(this.replicaID);
        Timestamp ts = new Timestamp(this.replicaID, lastCount + 1);
        this.updateTs(ts);
        return ts;
    }

    @Override
    public void updateTs(Timestamp ts) {
        this.vv.updateTs(ts);
    }

    @Override
    public void updateVV(VersionVector versionVector) {
        this.vv.updateVV(versionVector);
    }

    @Override
    public void mergeTs(Timestamp ts) {
        // A null timestamp is skipped here, whereas updateTs hands it straight to the vector.
        if (ts != null) this.updateTs(ts);
    }

}
