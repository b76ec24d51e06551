/*
 * Base for CRDTs replicated by exchanging whole state, each holding a VVState that supplies its
 * clock. Given a state, the replica id is taken from that state; given only a replica id, a new
 * VVContext is built for it. Subclasses supply merge.
 */
package pt.unl.fct.di.novasys.babel.crdts.state.generic;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.CRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVContext;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;

public abstract class StateBasedCRDT extends CRDT implements StateCRDT {

  protected VVState state;

  public StateBasedCRDT(CRDTsTypes type, VVState state) {
    super(type, state.getReplicaID());
    this.state = state;
  }

  public StateBasedCRDT(CRDTsTypes type, ReplicaID replicaID) {
    super(type, replicaID);
    this.state = new VVContext(replicaID);
  }

  @Override
  public VVState getReplicaState() {
    return state;
  }

  @Override
  public abstract boolean merge(StateBasedCRDT other) throws CRDTNotValidException;
}
