/*
 * Indexes pending replications by NimbusID in an unsynchronised HashMap. A caller registers a
 * pending replication, optionally with a first request, adds further requests to it while it is
 * pending, and finally removes it to get the queued requests for execution. The key space and
 * collection IDs stored in each record are copied from the NimbusID.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class NimbusPendingReplications {
    private static final Logger logger = LogManager.getLogger(NimbusPendingReplications.class);
    private Map<NimbusID, NimbusPendingReplication> pendingReplications;

    public NimbusPendingReplications() {
        this.pendingReplications = new HashMap<>();
    }

    public boolean hasPendingReplication(NimbusID nimbusID) {
        return this.pendingReplications.containsKey(nimbusID);
    }

    /**
     * Returns the live map, so changes made by the caller bypass this class's methods.
     */
    public Map<NimbusID, NimbusPendingReplication> getPendingReplications() {
        return pendingReplications;
    }

    public void putPendingReplication(NimbusID nimbusID, NimbusPendingRequest request, long timerID) {
        NimbusPendingReplication pendingReplication = this.pendingReplications.get(nimbusID);
        // The first request for an ID creates the record with this timer ID; later calls only add
        // the request, and their timerID argument is ignored.
        if (pendingReplication == null)
            this.pendingReplications.put(nimbusID, new NimbusPendingReplication(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), request, timerID));
        else {
            pendingReplication.addRequestToExecute(request);
        }
    }

    public void putPendingReplication(NimbusID nimbusID, long timerID) {
        // Unconditionally replaces any existing record for the ID with an empty one carrying the
        // new timer ID, which discards any requests already queued for that ID.
        this.pendingReplications.put(nimbusID, new NimbusPendingReplication(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), timerID));
        NimbusPendingReplication pendingReplication = this.pendingReplications.get(nimbusID);
        if (pendingReplication == null)
            this.pendingReplications.put(nimbusID, new NimbusPendingReplication(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), timerID));
    }

    public NimbusPendingReplication removePendingReplication(NimbusID nimbusID) {
        return this.pendingReplications.remove(nimbusID);
    }

    public NimbusPendingReplication getPendingReplication(NimbusID nimbusID) {
        return this.pendingReplications.get(nimbusID);
    }

    public void addPendingRequest(NimbusID nimbusID, NimbusPendingRequest pendingRequest) {
        // The ID must already have a record; otherwise get returns null and this line throws
        // NullPointerException.
        this.pendingReplications.get(nimbusID).addRequestToExecute(pendingRequest);
    }
}
