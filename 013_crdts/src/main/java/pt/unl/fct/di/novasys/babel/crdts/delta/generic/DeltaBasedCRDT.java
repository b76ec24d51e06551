package pt.unl.fct.di.novasys.babel.crdts.delta.generic;

import pt.unl.fct.di.novasys.babel.crdts.generic.CRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVContext;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;

/**
 * Broadly, a delta-CRDT is an operation-based CRDT that produces small
 * (delta-mutators), idempotent operations that need not be broadcast reliably.
 **/
public abstract class DeltaBasedCRDT extends CRDT implements DeltaCRDT {

	/**
	 * Can be any VVState, including a CausalContext passed to the first constructor.
	 */
	protected VVState state;

	public DeltaBasedCRDT(CRDTsTypes crdtType, VVState state) {
		super(crdtType, state.getReplicaID());
		this.state = state;
	}

	public DeltaBasedCRDT(CRDTsTypes crdtType, ReplicaID replicaID) {
		super(crdtType, replicaID);
		// With only a replica id, the state is a plain VVContext with no dot cloud.
		this.state = new VVContext(replicaID);
	}

	@Override
	public VVState getReplicaState() {
		return state;
	}

}
