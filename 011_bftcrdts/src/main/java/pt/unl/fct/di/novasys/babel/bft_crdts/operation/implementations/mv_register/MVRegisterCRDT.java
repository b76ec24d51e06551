/*
 * Keeps a multi-value register as a map from each concurrently written value to the LabelContext
 * of its writes. write builds a WriteOp. applyOperation drops or prunes existing values against
 * the new label, then records the write. mergeCRDT imports the values of another replica that its
 * context allows. read returns the current values, which are more than one after concurrent
 * writes.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.mv_register;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.LabelContext;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.OpBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.operation.exceptions.OperationNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.network.data.Bytes;

/**
 * An operation-based CRDT that provides a Multi-Value Register with labels.
 */
public class MVRegisterCRDT extends OpBasedCRDT {

    private final Map<SerializableType, LabelContext> concurrentValues = new HashMap<>();

    @SuppressWarnings("unused")
    public Set<SerializableType> read() {
        // Returns a copy, so callers cannot alter the register through the returned set.
        return new HashSet<>(concurrentValues.keySet());
    }

    @SuppressWarnings("unused")
    public static WriteOp write(SerializableType value) {
        return new WriteOp(value);
    }

    @Override
    public void applyOperation(CRDTOp op, Bytes opId, CausalLabel label) throws OperationNotValidException {
        if (op instanceof WriteOp writeOp) {
            SerializableType value = writeOp.getValue();

            // Both pruning steps run before the new value is inserted, so its fresh entry is never
            // tested against the label that created it. If the written value was dropped by
            // removeIf, computeIfAbsent starts it again with a new context.
            concurrentValues.values().removeIf(ctx -> ctx.isCompletelyNew(label));
            concurrentValues.values().forEach(ctx -> ctx.removeOutdated(label));
            concurrentValues.computeIfAbsent(value, k -> new LabelContext()).insertUpdate(opId, label);

            context.insertUpdate(opId, label);
        } else {
            throw new OperationNotValidException(op.getClass().getSimpleName());
        }
    }

    @Override
    public void mergeCRDT(OpBasedCRDT crdt) throws CRDTNotValidException {
        if (crdt instanceof MVRegisterCRDT mvRegisterCRDT) {
           for (Map.Entry<SerializableType, LabelContext> entry
                    : mvRegisterCRDT.concurrentValues.entrySet()) {
                SerializableType value = entry.getKey();
                LabelContext ctx = entry.getValue();

                // A remote value is taken only when the local context isAtLeastConcurrent with
                // that value's context; local values completely new relative to it are then
                // removed, and the value's context is merged in.
                if (context.isAtLeastConcurrent(ctx)) {
                    concurrentValues.values().removeIf(l -> l.isCompletelyNew(ctx));
                    concurrentValues.computeIfAbsent(value, k -> new LabelContext()).merge(ctx);
                }
            }

            // Merged after the loop, so each check above compares against this replica's pre-merge
            // context, not one that already contains the remote updates.
            context.merge(mvRegisterCRDT.context);
        } else {
            throw new CRDTNotValidException(crdt.getClass().getSimpleName());
        }
    }

    @Override
    public void updateLabels(Map<Bytes, CausalLabel> labels) {
        concurrentValues.values().forEach(lc -> lc.updateLabels(labels));
        context.updateLabels(labels);
    }

    @Override
    public String toString() {
        return concurrentValues.keySet().toString();
    }
}
