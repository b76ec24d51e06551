/*
 * Keeps one shared instance that tracks keyspaces stored as subfolders of /data. The first
 * getInstance call builds it, scanning /data and creating a KeyspacePersistencyManager per
 * subfolder, each of which scans its own collections. createKeyspace only makes the folder, while
 * deleteKeyspace drops the map entry and removes the folder with its contents.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PersistencyManager {

    private static PersistencyManager instance;

    private Map<String,KeyspacePersistencyManager> keySpaces;

    private static final String FOLDER = "/data";
    private static final String SPLITTER = "/";
    public static final int MAX_OBJECTS_PER_FILE = 1000; // each file can hold this number of objects

    private PersistencyManager() {
        this.keySpaces = new HashMap<>();
        loadKeyspaces(FOLDER);
    }

    public static PersistencyManager getInstance() {
        // The instance, and so the folder scan, is created on the first call only; later calls
        // reuse it.
        if(instance == null)
            instance = new PersistencyManager();
        return instance;
    }

    public void deleteKeyspace(String keySpaceID) {
        File dir = new File(generateKeyspaceFolder(keySpaceID));
        // When the folder is absent the method returns early, leaving any map entry for that ID
        // untouched.
        if(!dir.exists()) return;
        keySpaces.remove(keySpaceID);
        deleteDirRecursively(dir);
    }

    public void createKeyspace(String keySpaceID) {
        File dir = new File(generateKeyspaceFolder(keySpaceID));
        if(!dir.exists()) {
            dir.mkdirs();
        }
    }

    private void loadKeyspaces(String pathName) {
        File dir = new File(pathName);
        File[] innerDirs = dir.listFiles();
        if (innerDirs == null) return;

        // For every inner keyspace
        for (File innerDir : innerDirs) {
            String keySpaceID = innerDir.getName();
            KeyspacePersistencyManager manager = new KeyspacePersistencyManager(keySpaceID);
            keySpaces.put(keySpaceID,manager);
        }
    }

    /**
     * Deletes depth-first, emptying each directory before deleting it, since File.delete does not
     * remove a directory that still has contents.
     */
    public static void deleteDirRecursively(File dir) {
        File[] allContents = dir.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirRecursively(file);
            }
        }
        dir.delete();
    }

    /**
     * For example, keyspace "ks1" maps to "/data/ks1".
     */
    public static String generateKeyspaceFolder (String keyspaceID) {
        return FOLDER + SPLITTER + keyspaceID;
    }
}
