/*
 * On construction, scans the keyspace's folder under the data root and registers one
 * CollectionPersistencyManager per entry found there, keyed by the entry's name.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class KeyspacePersistencyManager {

    private String keySpaceID;
    private Map<String,CollectionPersistencyManager> collections;

    KeyspacePersistencyManager(String keySpaceID) {
        this.keySpaceID = keySpaceID;
        this.collections = new HashMap<>();

        String path = PersistencyManager.generateKeyspaceFolder(keySpaceID);
        loadCollections(path);
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    private void loadCollections(String pathName) {
        File dir = new File(pathName);
        File[] innerDirs = dir.listFiles();
        // listFiles gives null when the folder is missing or not a directory, so the keyspace then
        // starts with no collections.
        if (innerDirs == null)
            return;

        // For every inner collection
        for (File innerDir : innerDirs) {
            // Every entry, plain files included, is taken as a collection, and its name is used
            // unchanged as the collection ID.
            String collectionID = innerDir.getName();
            CollectionPersistencyManager manager = new CollectionPersistencyManager(keySpaceID,collectionID);
            collections.put(collectionID,manager);
        }
    }
}
