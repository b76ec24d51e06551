/*
 * Contract for replica state backed by a version vector: read entries or copies, advance the local
 * clock, and merge in timestamps or vectors.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.ordering;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

public interface VVState extends GenericReplicaState {

    public VersionVector getVVCopy();

    public VersionVector getVV();

    public Timestamp incClock();

    public void updateTs(Timestamp ts);

    public void updateVV(VersionVector vv);

    public void mergeTs(Timestamp ts);

    public Integer getVVEntry(ReplicaID replicaID);

    public Timestamp getVVTimestamp(ReplicaID replicaID);
}
