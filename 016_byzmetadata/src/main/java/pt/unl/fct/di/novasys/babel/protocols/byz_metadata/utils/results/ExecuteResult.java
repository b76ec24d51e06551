/*
 * Holds the outcome of executing operations: the operations run with their causal labels,
 * operation lists reported per collection, ticket ids still missing per collection, operations
 * flagged as suspicious, and changed labels keyed by collection and then operation id. The
 * constructor is package-private, ExecuteResultBuilder creates instances, and only getters are
 * exposed.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class ExecuteResult {

    private final List<OpWithLabel> executedOperations;
    private final Map<String, List<OpWithLabel>> newCollectionExecutedOperations;
    private final Map<String, Set<Bytes>> missingTickets;
    private final Set<Operation> suspiciousOperations;
    private final Map<String, Map<Bytes, CausalLabel>> updatedLabels;

    /**
     * Stores the given collections as they are, without copying. A result from
     * ExecuteResultBuilder.build therefore keeps sharing state with its builder, and one from
     * ExecuteResultBuilder.empty holds unmodifiable empty collections.
     */
    ExecuteResult(List<OpWithLabel> executedOperations, Map<String, List<OpWithLabel>> newCollectionExecutedOperations,
                  Map<String, Set<Bytes>> missingTickets, Set<Operation> suspiciousOperations,
                  Map<String, Map<Bytes, CausalLabel>> updatedLabels) {
        this.executedOperations = executedOperations;
        this.newCollectionExecutedOperations = newCollectionExecutedOperations;
        this.missingTickets = missingTickets;
        this.suspiciousOperations = suspiciousOperations;
        this.updatedLabels = updatedLabels;
    }

    //Getters only

    public List<OpWithLabel> getExecutedOperations() {
        return executedOperations;
    }

    public Map<String, List<OpWithLabel>> getNewCollectionExecutedOperations() {
        return newCollectionExecutedOperations;
    }

    public Map<String, Set<Bytes>> getMissingTickets() {
        return missingTickets;
    }

    public Set<Operation> getSuspiciousOperations() {
        return suspiciousOperations;
    }

    public Map<String, Map<Bytes, CausalLabel>> getUpdatedLabels() {
        return updatedLabels;
    }
}
