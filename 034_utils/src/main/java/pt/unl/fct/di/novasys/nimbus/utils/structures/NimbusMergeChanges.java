/*
 * Collects a batch of creations, updates and deletions keyed by NimbusID, which callers fill
 * through the add methods and read back through live views of the internal collections; hasChanges
 * reports whether any were recorded.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class NimbusMergeChanges {
    private Map<NimbusID, Object> creations = new HashMap<>();
    private Map<NimbusID, Object> updates = new HashMap<>();
    private Set<NimbusID> deletes = new HashSet<>();

    /**
     * Adding an ID again replaces its earlier value, so the last call wins; nothing stops one ID
     * from also appearing among updates or deletes.
     */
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

    public boolean hasChanges() {
        return !creations.isEmpty() || !updates.isEmpty() || !deletes.isEmpty();
    }

}
