/*
 * Reports the ticket ids removed per collection together with a list of ExecuteResults that can
 * grow after construction.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.network.data.Bytes;

public class RemoveCollectionResult {
    private final Map<String, Set<Bytes>> removedTickets; //collection, ticketIds
    private final List<ExecuteResult> executeResults;

    public RemoveCollectionResult(Map<String, Set<Bytes>> removedTickets, List<ExecuteResult> executeResults) {
        this.removedTickets = removedTickets;
        // The list is kept by reference, so it must be modifiable for addExecuteResult to append
        // to it.
        this.executeResults = executeResults;
    }

    public Map<String, Set<Bytes>> getRemovedTickets() {
        return removedTickets;
    }

    public List<ExecuteResult> getExecuteResults() {
        return executeResults;
    }

    public void addExecuteResult(ExecuteResult result) {
        executeResults.add(result);
    }
}
