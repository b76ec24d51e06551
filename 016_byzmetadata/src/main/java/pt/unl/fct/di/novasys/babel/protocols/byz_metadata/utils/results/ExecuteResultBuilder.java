/*
 * Accumulates the parts of an ExecuteResult and hands them over in build. Executed operations are
 * kept as OpWithLabel entries whose labels stay mutable, so addUpdatedLabels rewrites the labels
 * of entries already added. Entries added after that call keep the labels they were given.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class ExecuteResultBuilder {

    private final List<OpWithLabel> executedOperations = new LinkedList<>();
    private final Map<String, List<OpWithLabel>> newCollectionExecutedOperations = new HashMap<>();
    private final Map<String, Set<Bytes>> missingTickets = new HashMap<>();
    private final Set<Operation> suspiciousOperations = new HashSet<>();
    private final Map<String, Map<Bytes, CausalLabel>> updatedLabels = new HashMap<>();

    public void addExecutedOperation(Operation operation, CausalLabel label) {
        executedOperations.add(new OpWithLabel(operation, label));
    }

    public void addNewCollectionExecutedOperations(String collection, List<OpWithLabel> causallyOrderedOperations) {
        // Replaces any list already stored for the collection rather than appending to it.
        newCollectionExecutedOperations.put(collection, causallyOrderedOperations);
    }

    public void addMissingTickets(String coll, Set<Bytes> ticketIds) {
        // Ids are merged into the collection's set, so repeated calls accumulate and duplicates
        // collapse.
        missingTickets.computeIfAbsent(coll, k -> new HashSet<>()).addAll(ticketIds);
    }

    public void removeMissingTicket(String coll, Bytes ticketId) {
        // A collection with no set makes this a no-op, and a set emptied this way stays in the
        // map.
        missingTickets.getOrDefault(coll, Collections.emptySet()).remove(ticketId);
    }

    public void addSuspiciousOperation(Operation op) {
        suspiciousOperations.add(op);
    }

    public void addUpdatedLabels(Map<String, Map<Bytes, CausalLabel>> newUpdatedLabels) {
        // A later call overwrites an earlier label for the same operation id in the same
        // collection.
        newUpdatedLabels.forEach((collection, labels) -> updatedLabels.computeIfAbsent(collection, k -> new HashMap<>()).putAll(labels));

        updateLabelsFromOperationList(executedOperations, newUpdatedLabels);

        newCollectionExecutedOperations.values().forEach(list -> updateLabelsFromOperationList(list, newUpdatedLabels));
    }

    /**
     * Example: if newUpdatedLabels maps collection c to {id1: L}, an entry whose operation is in c
     * with id id1 gets label L. Entries in other collections, or with other ids, keep their label.
     */
    private void updateLabelsFromOperationList(List<OpWithLabel> list, Map<String, Map<Bytes, CausalLabel>> newUpdatedLabels) {
        list.forEach(opWithLabel -> {
            String collection = opWithLabel.getOperation().getCollection();
            if (newUpdatedLabels.containsKey(collection)) {
                Map<Bytes, CausalLabel> labels = newUpdatedLabels.getOrDefault(collection, Collections.emptyMap());
                CausalLabel updatedLabel = labels.get(opWithLabel.getOperation().getId());
                if (updatedLabel != null)
                    opWithLabel.setLabel(updatedLabel);
            }
        });
    }

    public ExecuteResult build() {
        // Passes the builder's own collections, not copies, so add calls made after build also
        // change the returned result.
        return new ExecuteResult(executedOperations, newCollectionExecutedOperations, missingTickets, suspiciousOperations, updatedLabels);
    }



    //STATIC FACTORY
    public static ExecuteResult empty() {
        return new ExecuteResult(Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptySet(), Collections.emptyMap());
    }


}
