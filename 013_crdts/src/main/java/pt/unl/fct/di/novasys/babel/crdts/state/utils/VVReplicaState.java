/*
 * Replica state contract adding version-vector clock handling (issuing, applying and merging
 * timestamps) on top of the generic replica state.
 */
package pt.unl.fct.di.novasys.babel.crdts.state.utils;

import pt.unl.fct.di.novasys.babel.crdts.utils.GenericReplicaState;

public interface VVReplicaState extends GenericReplicaState {

    VersionVector getVersionVector();

    Timestamp incClock();

    void updateTs(Timestamp ts);

    void updateVV(VersionVector versionVector);

    void mergeTs(Timestamp ts);
}
