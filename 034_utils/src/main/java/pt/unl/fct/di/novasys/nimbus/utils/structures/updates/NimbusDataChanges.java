/*
 * Collects created, updated and deleted keys for one batch of data changes. Each kind is kept
 * separately, and a repeat of the same key within one kind replaces the earlier value; nothing
 * stops a key from appearing in more than one kind.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NimbusDataChanges<K,V> {

    private Map<K, V> creations;
    private Map<K, V> updates;
    private Set<K> deletes;

    public NimbusDataChanges() {
        creations = new HashMap<>();
        updates = new HashMap<>();
        deletes = new HashSet<>();
    }

    public void addCreation(K key, V value) {
        creations.put(key, value);
    }

    public void addUpdate(K key, V value) {
        updates.put(key, value);
    }

    public void addDelete(K key) {
        deletes.add(key);
    }

    /**
     * Returns the map's live entry view, not a snapshot.
     */
    public Set<Map.Entry<K, V>> getCreations() {
        return creations.entrySet();
    }

    public Set<Map.Entry<K, V>> getUpdates() {
        return updates.entrySet();
    }

    public Set<K> getDeletes() {
        return deletes;
    }

    public boolean hasChanges() {
        return !creations.isEmpty() || !updates.isEmpty() || !deletes.isEmpty();
    }
}
