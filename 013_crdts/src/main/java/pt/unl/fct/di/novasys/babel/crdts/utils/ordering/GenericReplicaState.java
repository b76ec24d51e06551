/*
 * Exposes which replica a piece of state belongs to; VVState extends it.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.ordering;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

public interface GenericReplicaState {

    public ReplicaID getReplicaID();

}
