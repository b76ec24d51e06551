/*
 * Collects the outcome of a merge as three groups keyed by NimbusID: creations and updates with
 * their values, and deletions with no value. Callers fill it through the add methods, then read
 * the groups back through the getters, which hand out the backing collections rather than copies.
 */
package pt.unl.fct.di.novasys.nimbus.utils.crdts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class NimbusMergeChanges {

    private Map<NimbusID,Object> creations;
    private Map<NimbusID,Object> updates;
    private Set<NimbusID> deletes;

    public NimbusMergeChanges() {
        this.creations = new HashMap<>();
        this.updates = new HashMap<>();
        this.deletes = new HashSet<>();
    }

    /**
     * A repeated ID replaces the earlier value, so only the last creation value for an ID is kept;
     * nothing stops one ID also appearing among updates or deletes.
     */
    public void addCreation(NimbusID nimbusID, Object value) {
        creations.put(nimbusID,value);
    }

    public void addUpdate(NimbusID nimbusID, Object value) {
        updates.put(nimbusID,value);
    }

    public void addDelete(NimbusID nimbusID) {
        deletes.add(nimbusID);
    }

    public Set<Map.Entry<NimbusID, Object>> getCreations() {
        return creations.entrySet();
    }

    public Set<Map.Entry<NimbusID, Object>> getUpdates() {
        return updates.entrySet();
    }

    public Set<NimbusID> getDeletes() {
        return deletes;
    }

    /**
     * True as soon as any one of the three groups holds an entry.
     */
    public boolean hasChanges() {
        return !creations.isEmpty() || !updates.isEmpty() || !deletes.isEmpty();
    }
}
