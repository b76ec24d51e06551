/*
 * Gathers the changes from a merge, keyed by ID, into three separate groups: created values,
 * updated values and deleted IDs. Adding a creation or update for an ID already recorded replaces
 * its earlier value, and a repeated delete is kept once. The getters return the live backing
 * collections, so later additions show through them.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class NimbusMergeChanges {

    private Map<NimbusID, Object> creations;
    private Map<NimbusID, Object> updates;
    private Set<NimbusID> deletes;

    public NimbusMergeChanges() {
        this.creations = new HashMap<>();
        this.updates = new HashMap<>();
        this.deletes = new HashSet<>();
    }

    public void addCreation(NimbusID nimbusID, Object value) {
        creations.put(nimbusID, value);
    }

    public void addUpdate(NimbusID nimbusID, Object value) {
        updates.put(nimbusID, value);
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
     * True as soon as any one of the three groups holds an entry, whichever kind it is.
     */
    public boolean hasChanges() {
        return !creations.isEmpty() || !updates.isEmpty() || !deletes.isEmpty();
    }

}
