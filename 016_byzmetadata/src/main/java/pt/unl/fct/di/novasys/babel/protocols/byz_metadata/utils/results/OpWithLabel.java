/*
 * Pairs a fixed Operation with a replaceable causal label, which
 * ExecuteResultBuilder.addUpdatedLabels changes in place so every holder of the entry sees it.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;

public class OpWithLabel {
    private final Operation operation;
    private CausalLabel label;

    public OpWithLabel(Operation operation, CausalLabel label) {
        this.operation = operation;
        this.label = label;
    }

    public Operation getOperation() {
        return operation;
    }

    public CausalLabel getLabel() {
        return label;
    }

    public void setLabel(CausalLabel updatedLabel) {
        this.label = updatedLabel;
    }
}
