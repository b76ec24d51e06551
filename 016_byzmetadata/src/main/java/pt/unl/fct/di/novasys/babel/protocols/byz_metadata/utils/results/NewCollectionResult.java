/*
 * Tracks whether handling a new collection is still pending, the ticket ids per collection it
 * needs, and the ExecuteResults gathered for it. The pending flag clears once an added result
 * reports new-collection executed operations, and nothing sets it again.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.results;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.network.data.Bytes;

public class NewCollectionResult {
    private boolean isPending;
    private final Map<String, Set<Bytes>> neededTickets;
    private final List<ExecuteResult> executeResults = new LinkedList<>();

    public NewCollectionResult(boolean isPending) {
        this.isPending = isPending;
        // With no needed tickets given, getNeededTickets reports an empty map instead of null.
        this.neededTickets = null;
    }

    public NewCollectionResult(Map<String, Set<Bytes>> neededTickets) {
        // Needing tickets always starts the result as pending.
        isPending = true;
        this.neededTickets = neededTickets;
    }

    //Getters

    public Map<String, Set<Bytes>> getNeededTickets() {
        return neededTickets == null ? Collections.emptyMap() : neededTickets;
    }

    public List<ExecuteResult> getExecuteResults() {
        return executeResults;
    }

    public boolean isPending() {
        return isPending;
    }

    //Setters

    public void addExecuteResult(ExecuteResult executeResult) {
        executeResults.add(executeResult);
        if (!executeResult.getNewCollectionExecutedOperations().isEmpty())
            isPending = false;
    }


}
