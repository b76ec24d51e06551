/*
 * Package-private map from collection ID to in-memory collection; NimbusKeySpace uses it as the
 * local cache of collections it has built.
 */
package pt.unl.fct.di.novasys.nimbus.storage.data;

import java.util.HashMap;
import java.util.Map;

class NimbusKeyspaceLocalData {

    private Map<String, NimbusCollection> collections;

    protected NimbusKeyspaceLocalData() {
        this.collections = new HashMap<>();
    }

    protected Map<String, NimbusCollection> getCollections() {
        // Returns the live map, so changes made by callers affect this store directly.
        return collections;
    }

    protected boolean containsCollection(String collectionID) {
        return collections.containsKey(collectionID);
    }

    protected void addCollection(String collectionID, NimbusCollection collection) {
        // An existing collection under the same ID is replaced.
        collections.put(collectionID, collection);
    }

    protected NimbusCollection removeCollection(String collectionID) {
        // Returns null when no collection is stored under the ID.
        return collections.remove(collectionID);
    }

    protected NimbusCollection getCollection(String collectionID) {
        return collections.get(collectionID);
    }
}
