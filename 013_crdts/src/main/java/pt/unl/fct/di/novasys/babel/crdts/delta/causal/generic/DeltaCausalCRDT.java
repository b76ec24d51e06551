/*
 * Extends the delta CRDT contract with causal operations: resetting through a delta, exposing the
 * causal context, testing for no entries, and trimming an incoming delta against local state.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;

public interface DeltaCausalCRDT extends DeltaCRDT {
    DeltaCausalCRDT reset();

    CausalContext getCausalContext();

    boolean isBottom();

    DeltaCausalBasedCRDT generateMinimumDelta(DeltaCausalBasedCRDT delta);

    @Override
    DeltaCausalCRDT copy();
}
