/*
 * Manages the on-disk storage of one keyspace by keeping a map from collection ID to a
 * CollectionPersistencyManager and sending each object and alignment call to the manager of the
 * named collection. The constructor rebuilds the map from the subdirectories already in the
 * keyspace folder, so collections made in earlier runs are found again. Creating a collection
 * makes its directory and empty index files, registers its manager, then writes its config. Calls
 * on an unknown collection either return quietly (modifyCollection, deleteCollection, create,
 * update) or throw CollectionNotFoundException (reads, delete, alignment). createCollection does
 * nothing for an ID that is already registered.
 */
package pt.unl.fct.di.novasys.nimbus.utils.persistency.managers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNonExistentException;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.DiskFullException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentCollection;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentKeySpace;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationPoliciesTriplet;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;

public class KeyspacePersistencyManager {

    private static final Logger logger = LogManager.getLogger(KeyspacePersistencyManager.class);

    private String keySpaceID;
    private ReplicaID replicaID;
    /**
     * Keyed by collection ID, which is also the name of the collection's directory under the
     * keyspace folder; hasCollection and every routing method check only this map, never the disk.
     */
    private Map<String, CollectionPersistencyManager> collections;

    /**
     * Scans the keyspace folder straight away, so that folder must already exist when a manager is
     * built for it.
     */
    public KeyspacePersistencyManager(ReplicaID replicaID, String keySpaceID) {
        this.keySpaceID = keySpaceID;
        this.collections = new HashMap<>();
        this.replicaID = replicaID;
        initialize(PersistencyTools.keyspaceFolderPath(keySpaceID));
    }

    public String getKeySpaceID() {
        return this.keySpaceID;
    }

    public boolean hasCollection(String collectionID) {
        return this.collections.containsKey(collectionID);
    }

    /**
     * Idempotent by ID: a second call with the same ID returns without touching the stored config,
     * so changed metadata or policies must go through modifyCollection.
     */
    public void createCollection(String collectionID, NimbusCollectionMetadata metadata, NimbusReplicationPoliciesTriplet policies) throws IOException {
        if (this.hasCollection(collectionID)) {
            return;
        }
        this.initializeCollection(collectionID, metadata, policies);
    }

    /**
     * Replaces the whole stored config of a registered collection with the given metadata and
     * three policies; unknown IDs are ignored, so this never creates a collection.
     */
    public void modifyCollection(String collectionID, NimbusCollectionMetadata metadata, NimbusReplicationPoliciesTriplet policies) throws IOException {
        if (!this.hasCollection(collectionID)) {
            return;
        }
        this.writeCollectionConfig(collectionID, metadata, policies.getReplicationReadPolicy(), policies.getReplicationUpWritePolicy(), policies.getReplicationDeletePolicy());
    }

    /**
     * The directory is deleted before the map entry is removed; an unknown ID is ignored.
     */
    public void deleteCollection(String collectionID) {
        if (!this.hasCollection(collectionID)) {
            return;
        }
        File dir = new File(PersistencyTools.collectionFolderPath(keySpaceID, collectionID));
        PersistencyTools.deleteDirRecursively(dir);
        collections.remove(collectionID);
    }

    /**
     * Unlike read and delete, create and update return without writing or signalling anything when
     * the collection is not registered.
     */
    public void create(String collectionID, CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws DiskFullException, IOException {
        if (!this.hasCollection(collectionID)) {
            return;
        }
        collections.get(collectionID).create(objectID, crdt);
    }

    public void update(String collectionID, CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws DiskFullException, IOException {
        if (!this.hasCollection(collectionID)) {
            return;
        }
        this.collections.get(collectionID).update(objectID, crdt);
    }

    /**
     * Opening in "rw" mode makes RandomAccessFile create an empty metadata file if none exists;
     * try-with-resources closes it even when PersistentKeySpace.unpersist throws.
     */
    public PersistentKeySpace readMetadata() throws IOException {
        try (RandomAccessFile metadata = new RandomAccessFile(PersistencyTools.keyspaceMetadataPath(keySpaceID), "rw")) {
            return PersistentKeySpace.unpersist(metadata);
        }
    }

    /**
     * Builds one entry per registered collection, keyed by each manager's own collection ID; with
     * no collections the map is empty, and the first collection that throws aborts the whole read.
     */
    public Map<String, PersistentCollection> readAll() throws CollectionNotFoundException, IOException {
        Map<String, PersistentCollection> map = new HashMap<>();

        for (CollectionPersistencyManager collection : this.collections.values()) {
            PersistentCollection collectionCRDTs = collection.readAll();
            map.put(collection.getCollectionID(), collectionCRDTs);
        }
        return map;
    }

    public PersistentCollection readAll(String collectionID) throws CollectionNotFoundException, IOException {
        if (!this.hasCollection(collectionID)) {
            throw new CollectionNotFoundException(collectionID);
        }
        return this.collections.get(collectionID).readAll();
    }

    public DeltaCausalCRDT read(String collectionID, CRDTTypeKeyPair objectID) throws CollectionNotFoundException, IOException {
        if (!this.hasCollection(collectionID)) {
            throw new CollectionNotFoundException(collectionID);
        }
        return this.collections.get(collectionID).read(objectID);
    }

    public void delete(String collectionID, CRDTTypeKeyPair objectID) throws CollectionNotFoundException, CRDTNonExistentException, IOException {
        if (!this.hasCollection(collectionID)) {
            throw new CollectionNotFoundException(collectionID);
        }
        this.collections.get(collectionID).delete(objectID);
    }

    /**
     * Runs alignEmptyBlocks on every registered collection in HashMap iteration order, which has
     * no defined sequence.
     */
    public void alignEmptyBlocks() {
        Iterator<CollectionPersistencyManager> it = collections.values().iterator();
        while (it.hasNext()) {
            CollectionPersistencyManager manager = it.next();
            manager.alignEmptyBlocks();
        }
    }

    public void alignEmptyBlocks(String collectionID) throws CollectionNotFoundException {
        if (!this.hasCollection(collectionID)) {
            throw new CollectionNotFoundException(collectionID);
        }

        this.collections.get(collectionID).alignEmptyBlocks();
    }

    /**
     * Runs alignCollection on every registered collection; unlike the single-ID form it never
     * throws CollectionNotFoundException.
     */
    public void align() {
        Iterator<CollectionPersistencyManager> it = collections.values().iterator();
        while (it.hasNext()) {
            CollectionPersistencyManager manager = it.next();
            manager.alignCollection();
        }
    }

    public void align(String collectionID) throws CollectionNotFoundException {
        if (!this.hasCollection(collectionID)) {
            throw new CollectionNotFoundException(collectionID);
        }
        this.collections.get(collectionID).alignCollection();
    }

    /**
     * Only visible directories count as collections: plain files and hidden entries in the
     * keyspace folder are skipped, and each directory name becomes the collection ID.
     */
    private void initialize(String pathName) {
        File dir = new File(pathName);

        File[] innerDirs = dir.listFiles();
        for (File innerDir : innerDirs) {
            if (innerDir.isHidden() || innerDir.isFile()) {
                continue;
            }
            String collectionID = innerDir.getName();
            CollectionPersistencyManager manager = new CollectionPersistencyManager(replicaID, keySpaceID, collectionID);
            collections.put(collectionID, manager);
        }
    }

    /**
     * Throws CollectionAlreadyExistsException when createCollectionDir returns false, before any
     * index file is opened or written.
     */
    private void initializeCollection(String collectionID) throws IOException, CollectionAlreadyExistsException {

        if (!PersistencyTools.createCollectionDir(keySpaceID, collectionID)) {
            throw new CollectionAlreadyExistsException(collectionID);
        }

        // Opening in "rw" mode creates both index files inside the new collection directory.
        RandomAccessFile index = new RandomAccessFile(PersistencyTools.collectionIndexPath(keySpaceID, collectionID), "rw");
        RandomAccessFile free = new RandomAccessFile(PersistencyTools.collectionFreeIndexPath(keySpaceID, collectionID), "rw");

        index.seek(0);
        free.seek(0);

        // Both index files start with an entry count of zero
        index.writeInt(0);
        free.writeInt(0);
        index.close();
        free.close();
        CollectionPersistencyManager collection = new CollectionPersistencyManager(replicaID, keySpaceID, collectionID);
        collections.put(collectionID, collection);
    }

    /**
     * The directory has to exist before writeCollectionConfig opens the metadata file inside it,
     * so the directory and index files are made first.
     */
    private void initializeCollection(String collectionID, NimbusCollectionMetadata metadata, NimbusReplicationPoliciesTriplet policies) throws CollectionAlreadyExistsException, IOException {
        this.initializeCollection(collectionID);
        this.writeCollectionConfig(collectionID, metadata, policies.getReplicationReadPolicy(), policies.getReplicationUpWritePolicy(), policies.getReplicationDeletePolicy());
    }

    private void writeCollectionConfig(String collectionID, NimbusCollectionMetadata metadata, NimbusReplicationReadPolicies replicationReadPolicy, NimbusReplicationUpWritePolicies replicationUpWritePolicy, NimbusReplicationDeletePolicies replicationDeletePolicy) throws IOException {
        RandomAccessFile file = new RandomAccessFile(PersistencyTools.collectionMetadataPath(keySpaceID, collectionID), "rw");
        try {
            // Truncating to zero before writing means a shorter new config leaves none of the old
            // config's trailing bytes behind for unpersist to misread.
            file.seek(0);
            file.setLength(0);
            PersistentCollection.persist(file, metadata, replicationReadPolicy, replicationUpWritePolicy, replicationDeletePolicy);
        } finally {
            file.close();
        }
    }
}
