/*
 * Keeps an add-wins observed-remove set as two maps from element to LabelContext: live elements,
 * and tombstones for removals. The add and remove factories build AddOp and RemoveOp.
 * applyOperation receives one of these with an id and a causal label, updates one map, may prune
 * or drop the other map's entry, and then records the op in the inherited context. mergeCRDT folds
 * another replica's context and both of its maps into this one. updateLabels rewrites labels in
 * every context the set holds.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set;

import com.datastax.oss.driver.shaded.guava.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.LabelContext;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.OpBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.operation.exceptions.OperationNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.network.data.Bytes;

/**
 * An operation-based CRDT that provides an Add-Wins Observed-Remove Set.
 *
 * @param <T> the type of elements in the set.
 */
public class AWORSetCRDT<T extends SerializableType> extends OpBasedCRDT {

    private static final Logger logger = LogManager.getLogger(AWORSetCRDT.class);

    /**
     * Live elements, each with the LabelContext of the adds that keep it; key presence alone
     * decides the results of contains, size, getElements and toString.
     */
    private final Map<T, LabelContext> elements = new HashMap<>();

    /**
     * Elements whose removal was recorded, with the LabelContext of those removes; later adds and
     * merges consult it to decide whether an add or a remove wins.
     */
    private final Map<T, LabelContext> tombstones = new HashMap<>();

    @SuppressWarnings("unused")
    public Set<T> getElements() {
        // Returns HashMap's live key view, not a copy, so it changes as later operations and
        // merges are applied.
        return elements.keySet();
    }

    @SuppressWarnings("unused")
    public int size() {
        return elements.size();
    }

    /**
     * Generates an Upsert operation that inserts the value into the CRDT.
     * This operation is always allowed.
     *
     * @param element the element to insert.
     * @return the Upsert operation.
     */
    @SuppressWarnings("unused")
    public static AddOp add(SerializableType element) {
        return new AddOp(element);
    }

    /**
     * Generates a Delete operation that removes the value from the CRDT.
     * This operation is always allowed.
     *
     * @param element the element to remove.
     * @return the Delete operation.
     */
    @SuppressWarnings("unused")
    public static RemoveOp remove(SerializableType element) {
        return new RemoveOp(element);
    }

    public boolean contains(T element) {
        return elements.containsKey(element);
    }

    @Override
    public void applyOperation(CRDTOp op, Bytes opId, CausalLabel label) throws OperationNotValidException {
        if (op instanceof SetOp setOp) {
            // The cast is unchecked and the factories accept any SerializableType, so an element
            // of another type is not rejected here.
            T elem = (T) setOp.getElement();

            switch (setOp.getType()) {
                case UPSERT -> {
                    // Copied before insertUpdate mutates the context, so the debug log shows the
                    // state before the add next to the state after it.
                    ImmutableSet<Bytes> oldCtx = ImmutableSet.copyOf(
                            elements.getOrDefault(elem, new LabelContext()).getLastConcurrentUpdatesIds());
                    elements.computeIfAbsent(elem, k -> new LabelContext()).insertUpdate(opId, label);
                    logger.debug("A({}) : {} -> {}", elem, oldCtx, elements.get(elem));
                    // The new label only prunes the tombstone's context; the tombstone entry
                    // itself stays, even if nothing is left in it.
                    LabelContext tCtx = tombstones.get(elem);
                    if (tCtx != null) {
                        tCtx.removeOutdated(label);
                    }
                }
                case DELETE -> {
                    LabelContext eCtx = elements.get(elem);
                    // If the element is present and the label is not completely new to its add
                    // context, the remove only prunes add entries outdated by the label, and the
                    // element stays in elements. Otherwise the remove is kept as a tombstone and
                    // the element, if present, is dropped.
                    if (eCtx != null && !eCtx.isCompletelyNew(label)) {
                        ImmutableSet<Bytes> oldCtx = ImmutableSet.copyOf(
                                elements.getOrDefault(elem, new LabelContext()).getLastConcurrentUpdatesIds());
                        eCtx.removeOutdated(label);
                        logger.debug("R({}) : {} -> {}", elem, oldCtx, elements.get(elem));
                    } else {
                        ImmutableSet<Bytes> oldAddCtx = ImmutableSet.copyOf(
                                elements.getOrDefault(elem, new LabelContext()).getLastConcurrentUpdatesIds());
                        ImmutableSet<Bytes> oldRemCtx = ImmutableSet.copyOf(
                                tombstones.getOrDefault(elem, new LabelContext()).getLastConcurrentUpdatesIds());
                        tombstones.computeIfAbsent(elem, k -> new LabelContext()).insertUpdate(opId, label);
                        logger.debug("R({}) : {}|{} -> {}", elem, oldAddCtx, oldRemCtx, tombstones.get(elem));
                        if (eCtx != null) {
                            elements.remove(elem);
                        }
                    }
                }
                // Any operation type other than UPSERT or DELETE is rejected before the context
                // records the op.
                default -> throw new OperationNotValidException(setOp.getType().toString());
            }
            // Reached only when the op applied without throwing, so rejected ops never enter the
            // replica context.
            context.insertUpdate(opId, label);
        } else {
            throw new OperationNotValidException(op.getClass().getSimpleName());
        }
    }

    @Override
    public void mergeCRDT(OpBasedCRDT crdt) throws CRDTNotValidException {
        if (crdt instanceof AWORSetCRDT<?> aworSet) {
            // The context is merged first; the per-element decisions below use only the element
            // and tombstone contexts.
            context.merge(aworSet.context);

            for (Map.Entry<? extends SerializableType, LabelContext> entry : aworSet.elements.entrySet()) {
                @SuppressWarnings("unchecked") // aworSet is of type AWORSetCRDT<T>
                T element = (T) entry.getKey();
                LabelContext reCtx = entry.getValue();

                LabelContext leCtx = elements.get(element);
                // Element unknown locally: the remote context object itself is stored, unless a
                // local tombstone exists that is not isAtLeastConcurrent with it; when it is
                // stored, that tombstone is discarded. Element known locally: the two add contexts
                // are merged.
                if (leCtx == null) {
                    LabelContext tCtx = tombstones.get(element);
                    if (tCtx == null || tCtx.isAtLeastConcurrent(reCtx)) {
                        elements.put(element, reCtx);
                        if (tCtx != null) {
                            tombstones.remove(element);
                        }
                    }
                } else {
                    leCtx.merge(reCtx);
                }
            }

            // Runs after the element loop, so a remote tombstone can drop an element adopted
            // earlier in this same call.
            for (Map.Entry<? extends SerializableType, LabelContext> entry : aworSet.tombstones.entrySet()) {
                @SuppressWarnings("unchecked") // aworSet is of type AWORSetCRDT<T>
                T element = (T) entry.getKey();
                LabelContext rtCtx = entry.getValue();

                LabelContext ltCtx = tombstones.get(element);
                // Mirror of the element loop: a remote tombstone is adopted when there is no local
                // element or the remote removes are completely new to its context, and the element
                // is then dropped; an existing local tombstone simply merges.
                if (ltCtx == null) {
                    LabelContext eCtx = elements.get(element);
                    if (eCtx == null || eCtx.isCompletelyNew(rtCtx)) {
                        tombstones.put(element, rtCtx);
                        if (eCtx != null) {
                            elements.remove(element);
                        }
                    }
                } else {
                    ltCtx.merge(rtCtx);
                }
            }
        } else {
            throw new CRDTNotValidException(crdt.getClass().getSimpleName());
        }
    }

    @Override
    public void updateLabels(Map<Bytes, CausalLabel> labels) {
        // The element, tombstone and replica contexts are all updated with the same map, so their
        // labels stay in step.
        elements.values().forEach(lc -> lc.updateLabels(labels));
        tombstones.values().forEach(lc -> lc.updateLabels(labels));
        context.updateLabels(labels);
    }

    @Override
    public String toString() {
        return getElements().toString();
    }
}
