/*
 * Tracks one collection's pending replication: its key space and collection IDs, a timer ID, and a
 * set of requests to run once replication completes.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import java.util.HashSet;
import java.util.Set;

public class NimbusPendingReplication {
    private String keySpaceID;
    private String collectionID;
    private Set<NimbusPendingRequest> requestsToExecute;
    private long timerID;

    public NimbusPendingReplication(String keySpaceID, String collectionID, NimbusPendingRequest request, long timerID) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        // A HashSet, so adding a request equal to one already held has no effect, and execution
        // order is not kept.
        this.requestsToExecute = new HashSet<>();
        this.requestsToExecute.add(request);
        this.timerID = timerID;
    }

    public NimbusPendingReplication(String keySpaceID, String collectionID, long timerID) {
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.requestsToExecute = new HashSet<>();
        this.timerID = timerID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    /**
     * True only while at least one request is queued; a record created with the three-argument
     * constructor starts out false.
     */
    public boolean isReplicatingAndExecuting() {
        return !requestsToExecute.isEmpty();
    }

    public void addRequestToExecute(NimbusPendingRequest request) {
        this.requestsToExecute.add(request);
    }

    public Set<NimbusPendingRequest> getRequestToExecute() {
        // Returns the live set, so changes made by the caller affect this record.
        return requestsToExecute;
    }

    public long getTimerID() {
        return timerID;
    }
}
