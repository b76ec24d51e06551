package pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

public abstract class DeltaCausalBasedCRDT extends DeltaBasedCRDT implements DeltaCausalCRDT {
    /**
     * Subclasses build their CausalKernel on this context right after super returns, so it must be
     * set in both constructors.
     */
    protected CausalContext state;

    /**
     * This constructor should only be called to initialize a replica at a interested set and has no new event it in
     *
     * @param type
     * @param state
     */
    public DeltaCausalBasedCRDT(CRDTsTypes type, CausalContext state) {
        super(type, state);
        this.state = state;
    }

    /**
     * This constructor should be used as the default constructor.
     * It generates a CRDT with an empty CausalContext and new VV.
     *
     * @param type
     * @param replicaID
     */
    protected DeltaCausalBasedCRDT(CRDTsTypes type, ReplicaID replicaID) {
        super(type, replicaID);
        // A fresh context for this replica, separate from anything the superclass builds from
        // replicaID.
        this.state = new CausalContext(replicaID);
    }

    @Override
    public CausalContext getReplicaState() {
        return state;
    }
}
