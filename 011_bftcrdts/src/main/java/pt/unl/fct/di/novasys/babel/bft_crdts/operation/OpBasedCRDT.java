/*
 * Base for operation-based CRDTs: each instance owns one LabelContext, and subclasses define how
 * to apply an operation with its id and label, merge another CRDT and replace labels by operation
 * id.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation;

import java.util.Map;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.LabelContext;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.operation.exceptions.OperationNotValidException;
import pt.unl.fct.di.novasys.network.data.Bytes;

public abstract class OpBasedCRDT {

    protected final LabelContext context = new LabelContext();

    /**
     * Returns the live context, not a copy.
     */
    public LabelContext getContext() {
        return context;
    }

    public abstract void applyOperation(CRDTOp op, Bytes opId, CausalLabel label) throws OperationNotValidException;

    public abstract void mergeCRDT(OpBasedCRDT crdt) throws CRDTNotValidException;

    public abstract void updateLabels(Map<Bytes, CausalLabel> labels);
}
