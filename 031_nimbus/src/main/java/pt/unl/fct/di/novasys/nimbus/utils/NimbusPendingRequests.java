/*
 * Maps each NimbusID to at most one pending request in an unsynchronised HashMap. Storing a
 * request under an ID that already has one replaces the earlier request, so callers must remove or
 * finish the earlier request first if both need to run.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class NimbusPendingRequests {
    private static final Logger logger = LogManager.getLogger(NimbusPendingRequests.class);
    private Map<NimbusID, NimbusPendingRequest> pendingRequests;

    public NimbusPendingRequests() {
        this.pendingRequests = new HashMap<>();
    }

    public NimbusPendingRequest getPendingRequest(NimbusID nimbusID) {
        return this.pendingRequests.get(nimbusID);
    }

    public void putPendingRequest(NimbusID nimbusID, ExecuteRequest request, boolean cacheable, short protoID, long timerID) {
        // Replaces any request already pending for this ID without reporting the replacement.
        this.pendingRequests.put(nimbusID, new NimbusPendingRequest(request, cacheable, protoID, timerID));
    }

    public void putPendingRequest(NimbusID nimbusID, ExecuteRequest request, short protoID, long timerID) {
        // Overload that marks the request as not cacheable.
        this.pendingRequests.put(nimbusID, new NimbusPendingRequest(request, false, protoID, timerID));
    }

    /**
     * Returns null if nothing is pending for the ID, which lets a late timer or a duplicate reply
     * see that the request has already been handled.
     */
    public NimbusPendingRequest removePendingRequest(NimbusID nimbusID) {
        return this.pendingRequests.remove(nimbusID);
    }
}
