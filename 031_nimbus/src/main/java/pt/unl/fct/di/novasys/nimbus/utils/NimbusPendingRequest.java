/*
 * Holds one storage request that is waiting to run, along with a flag for whether its result may
 * be cached, the protocol ID to answer, and the timer ID of the timer that guards it.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;

public class NimbusPendingRequest {
    private ExecuteRequest request;
    private boolean cacheable;
    private short protoID;
    private long timerID;

    public NimbusPendingRequest(ExecuteRequest request, boolean cacheable, short protoID, long timerID) {
        this.request = request;
        this.cacheable = cacheable;
        this.protoID = protoID;
        this.timerID = timerID;
    }

    public NimbusPendingRequest(ExecuteRequest request, boolean cacheable, short protoID) {
        this.request = request;
        this.cacheable = cacheable;
        this.protoID = protoID;
        // A timer ID of -1 means no timer is associated with this request.
        this.timerID = -1;
    }

    public ExecuteRequest getRequest() {
        return request;
    }

    public short getProtoID() {
        return protoID;
    }

    /**
     * Decides whether the result may be stored in the cache once the request runs.
     */
    public boolean isCacheable() {
        return cacheable;
    }

    public long getTimerID() {
        return timerID;
    }
}
