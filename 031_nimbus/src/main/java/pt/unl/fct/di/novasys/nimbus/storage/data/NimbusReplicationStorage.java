/*
 * Keeps the keyspaces of replicated data in memory in a map keyed by keyspace ID. Adding, removing
 * and looking up keyspaces act directly on that map, and no existence checks are made.
 */
package pt.unl.fct.di.novasys.nimbus.storage.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.nimbus.utils.annotations.PreAuthorized;

/**
 * In-memory storage for replicated data.
 *
 */
public class NimbusReplicationStorage {

    private Map<String, NimbusKeySpace> keySpaces;

    public NimbusReplicationStorage() {
        this.keySpaces = new HashMap<>();
    }

    @PreAuthorized
    public NimbusKeySpace getKeySpace(String keySpaceID) {
        // Returns null for an unknown keyspace ID.
        return this.keySpaces.get(keySpaceID);
    }

    @PreAuthorized
    public void removeKeySpace(String keySpaceID) {
        this.keySpaces.remove(keySpaceID);
    }

    @PreAuthorized
    public void addKeySpace(String keySpaceID, NimbusKeySpace keySpace) {
        // A keyspace already stored under the same ID is replaced without a warning.
        this.keySpaces.put(keySpaceID, keySpace);
    }

    public boolean hasKeySpaces() {return !this.keySpaces.isEmpty();}

    /**
     * HashMap.values() is a view of the map, so later adds and removals show up in the returned
     * collection.
     */
    public Collection<NimbusKeySpace> getKeySpaces() {
        return this.keySpaces.values();
    }

}
