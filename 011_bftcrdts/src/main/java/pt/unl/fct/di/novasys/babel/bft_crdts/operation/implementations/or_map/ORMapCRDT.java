/*
 * Keeps keys mapped to nested operation-based CRDTs, where removing a key leaves a tombstone
 * instead of forgetting it. A key sits either in the live map or among the tombstones, and the
 * code removes it from one whenever it adds it to the other. A tombstone pairs the causal context
 * of the removals with the nested CRDT, if any. Later updates still reach that CRDT and revive the
 * key once their label is completely new to the context. applyOperation takes one operation at a
 * time, while mergeCRDT folds in another replica's whole state.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.LabelContext;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.bft_crdts.operation.OpBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.operation.exceptions.OperationNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class ORMapCRDT extends OpBasedCRDT {
    private final NavigableMap<SerializableType, OpBasedCRDT> map = new TreeMap<>();
    /**
     * Left is the LabelContext of the removals seen; right is the kept nested CRDT, or null when
     * the key had none when it was removed.
     */
    private final Map<SerializableType, Pair<LabelContext, OpBasedCRDT>> tombstones = new HashMap<>();

    public OpBasedCRDT get(SerializableType key) {
        return map.get(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public static ApplyOp apply(SerializableType key, CRDTOp op, CRDTSupplier supplier) {
        return new ApplyOp(key, op, supplier);
    }

    public static ApplyOp apply(Map<SerializableType, Pair<CRDTOp, CRDTSupplier>> opsAndSuppliersPerKey) {
        return new ApplyOp(opsAndSuppliersPerKey);
    }

    public static RemoveOp remove(SerializableType key) {
        return new RemoveOp(key);
    }

    public static RemoveOp remove(Set<SerializableType> keys) {
        return new RemoveOp(keys);
    }

    @Override
    public void applyOperation(CRDTOp op, Bytes opId, CausalLabel label) throws OperationNotValidException {
        if (!(op instanceof MapOp mapOp))
            throw new OperationNotValidException(op.getClass().getSimpleName());

        var keys = mapOp.getKeys();

        switch (mapOp.getType()) {
            case UPSERT -> {
                ApplyOp applyOp = (ApplyOp) mapOp;

                for (var key : keys) {
                    var embeddedOp = applyOp.getEmbeddedOp(key);

                    var t = tombstones.get(key);

                    if (t != null) {
                        var crdt = t.getRight();
                        // A removal that came before any update of the key left no CRDT; the
                        // update's supplier builds it.
                        if (crdt == null) {
                            crdt = applyOp.createCRDT(key);
                            t = Pair.of(t.getLeft(), crdt);
                            tombstones.put(key, t);
                        }

                        // Updates still reach a removed key's CRDT, so its state is complete if
                        // the key is revived.
                        crdt.applyOperation(embeddedOp, opId, label);

                        // Revives the key only when the label is completely new to the removal
                        // context; otherwise the context drops what the label outdates and the key
                        // stays removed.
                        if (t.getLeft().isCompletelyNew(label)) {
                            map.put(key, crdt);
                            tombstones.remove(key);
                        }
                        else
                            t.getLeft().removeOutdated(label);

                        continue;
                    }

                    // A key with no live CRDT and no tombstone gets one from the operation's
                    // supplier before the embedded op runs.
                    map.computeIfAbsent(key, k -> applyOp.createCRDT(key)).applyOperation(embeddedOp, opId, label);
                }
            }
            case DELETE -> {
                for (var key : keys) {
                    // remove returns null for a key with no live CRDT, which then becomes a
                    // tombstone without a CRDT.
                    var crdt = map.remove(key);
                    // An existing tombstone is kept, since a tombstoned key is absent from the
                    // live map; each removal only adds its label to the tombstone context.
                    var t = tombstones.computeIfAbsent(key, k -> Pair.of(new LabelContext(), crdt));
                    t.getLeft().insertUpdate(opId, label);
                }
            }
            default -> throw new OperationNotValidException(mapOp.getType().toString());
        }

        // Reached only when nothing threw, so rejected operations are not recorded in the map's
        // own context.
        context.insertUpdate(opId, label);
    }

    @Override
    public void mergeCRDT(OpBasedCRDT otherCRDT) throws CRDTNotValidException {
        if (!(otherCRDT instanceof ORMapCRDT orMapCRDT))
            throw new CRDTNotValidException(otherCRDT.getClass().getSimpleName());

        // First pass: a key with no local tombstone adopts the incoming CRDT object or merges it
        // into the local one. A tombstoned key takes the incoming state only when the removal
        // context is at least concurrent with it; otherwise the removal wins.
        orMapCRDT.map.forEach((key, crdt) -> {
            var localTombstone = tombstones.get(key);

            if (localTombstone == null) {
                var localCRDT = map.get(key);

                if (localCRDT == null)
                    map.put(key, crdt);
                else
                    localCRDT.mergeCRDT(crdt);
            } else if (localTombstone.getLeft().isAtLeastConcurrent(crdt.getContext())) {
                // The returned CRDT is used because a CRDT-less tombstone gets a new pair, and
                // localTombstone still holds null.
                var localTombstoneCRDT = mergeIntoTombstone(key, localTombstone, crdt);

                if (localTombstone.getLeft().isCompletelyNew(crdt.getContext())) {
                    // Make localTombstoneCRDT the current CRDT
                    map.put(key, localTombstoneCRDT);
                    tombstones.remove(key);
                }
            }
        });

        // Runs after the first pass, so a key revived there is still checked against the other
        // replica's tombstone here.
        orMapCRDT.tombstones.forEach((key, tombstone) -> {
            var localTombstone = tombstones.get(key);

            if (localTombstone == null) {
                var localCRDT = map.get(key);

                if (localCRDT == null)
                    tombstones.put(key, tombstone);
                else if (localCRDT.getContext().isAtLeastConcurrent(tombstone.getLeft())) {
                    // Make localCRDT the new tombstone
                    map.remove(key);
                    tombstones.put(key, Pair.of(tombstone.getLeft(), localCRDT));
                    if (tombstone.getRight() != null)
                        localCRDT.mergeCRDT(tombstone.getRight());
                }
            } else if (localTombstone.getLeft().isAtLeastConcurrent(tombstone.getLeft())) {
                // Both removals stand: their contexts are combined and their CRDTs merged.
                localTombstone.getLeft().merge(tombstone.getLeft());
                mergeIntoTombstone(key, localTombstone, tombstone.getRight());
            }
        });

        context.merge(orMapCRDT.context);
    }

    @Override
    public void updateLabels(Map<Bytes, CausalLabel> labels) {
        // Labels go to every live CRDT, every tombstone context and any CRDT it holds, and last
        // the map's own context.
        map.values().forEach(crdt -> crdt.updateLabels(labels));
        tombstones.values().forEach(tombstone -> {
            tombstone.getLeft().updateLabels(labels);
            if (tombstone.getRight() != null)
                tombstone.getRight().updateLabels(labels);
        });
        context.updateLabels(labels);
    }

    /**
     * Merges other into the CRDT of a tombstone and returns that CRDT. A tombstone left by a
     * removal that came before any update of the key has no CRDT yet, so it takes other as is.
     */
    private OpBasedCRDT mergeIntoTombstone(SerializableType key, Pair<LabelContext, OpBasedCRDT> tombstone,
                                           OpBasedCRDT other) {
        if (other == null)
            return tombstone.getRight();
        // Pair.of builds an immutable pair, so the tombstone entry is replaced rather than changed
        // in place.
        if (tombstone.getRight() == null) {
            tombstones.put(key, Pair.of(tombstone.getLeft(), other));
            return other;
        }
        tombstone.getRight().mergeCRDT(other);
        return tombstone.getRight();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    /**
     * Returns the live map itself, so changes made through it alter this CRDT's state.
     */
    public NavigableMap<SerializableType, OpBasedCRDT> getMap() {
        return map;
    }
}
