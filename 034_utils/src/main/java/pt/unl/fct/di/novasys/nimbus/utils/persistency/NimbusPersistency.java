package pt.unl.fct.di.novasys.nimbus.utils.persistency;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNonExistentException;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConfiguration;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CRDTAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.DiskFullException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.managers.KeyspacePersistencyManager;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentCollection;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentKeySpace;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PendingPersistencyOperation;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistantOperationType;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationPoliciesTriplet;

/**
 * Singleton front for on-disk storage under ./storage. Each keyspace is a folder handled by one
 * KeyspacePersistencyManager, and the persistency policy decides whether a write is applied at
 * once, queued, or ignored.
 */
public class NimbusPersistency {
	
	private static NimbusPersistency instance;
	
	/**
	 * Keyed by keyspace ID, which is also the folder name under the storage root.
	 */
	private Map<String, KeyspacePersistencyManager> keySpaces;
	private ReplicaID replicaID;
	private NimbusConfiguration config;
	
	/**
	 * FIFO queue of object writes and collection deletions waiting for the next BATCH flush.
	 */
	private Queue<PendingPersistencyOperation> pendingOps;
	
	/**
	 * The instance is built with the no-argument constructor, which leaves every field null.
	 * initialize() must run before any other method, since they all dereference config or
	 * keySpaces.
	 */
	public static NimbusPersistency getInstance() {
		
		if(instance == null)
			instance = new NimbusPersistency();
		
		return instance;
	}
	
	private NimbusPersistency(ReplicaID replicaID, NimbusConfiguration config) {
		this.keySpaces = new HashMap<>();
		this.replicaID = replicaID;
		this.pendingOps = new LinkedList<>();
		this.config = config;
		this.initializeStorage("./storage");
	}
		
	private NimbusPersistency() {
		
	}
	
	/**
	 * Sets up the persistency layer and loads the keyspaces found in the storage folder.
	 * @param replicaID ID of the local replica.
	 * @param config Configuration to use.
	 */
	public synchronized void initialize(ReplicaID replicaID, NimbusConfiguration config) {
		// Replaces both the keyspace map and the pending queue, so operations still queued from an
		// earlier initialization are discarded without being applied.
		this.keySpaces = new HashMap<>();
		this.pendingOps = new LinkedList<>();
		this.replicaID = replicaID;
		this.config = config;
		// Every call also schedules a further periodic alignment task on a new executor.
		this.initializeStorage("./storage");
	}
	
	/**
	 * Creates a new keyspace. What the function does depends on the persistency policy configuration:
	 * If set to INSTANT or BATCH, the operation is immediately serviced. If set to NONE, this function has no effect.
	 * @param keySpaceID ID of the keyspace (folder) to create. 
	 * @throws KeyspaceAlreadyExistsException If there is already a keyspace with the same ID.
	 */
	public synchronized void createKeyspace(String keySpaceID, NimbusKeyspaceMetadata metadata) throws KeyspaceAlreadyExistsException {
		
		// Keyspace creation is never queued: BATCH and INSTANT both write at once, and any other
		// policy does nothing.
		switch(this.config.getPersistencyPolicy()) {
		case BATCH:
			innerCreateKeySpace(keySpaceID, metadata);
			break;
		case INSTANT:
			innerCreateKeySpace(keySpaceID, metadata);
			break;
		default:
			break;	
		}
	}
	
	private void innerCreateKeySpace(String keySpaceID, NimbusKeyspaceMetadata metadata) throws KeyspaceAlreadyExistsException {
		File dir = new File(PersistencyTools.keyspaceFolderPath(keySpaceID));
		
		// Existence is checked on disk, not in the in-memory map, so a leftover folder that was
		// never registered still counts as existing.
		if(dir.exists())
			throw new KeyspaceAlreadyExistsException(keySpaceID);
		
		try {
			dir.mkdir();
			// The metadata is written before the manager is registered. If the write throws an
			// IOException, the folder is removed again and the keyspace is not added to the map,
			// so a later create of the same ID can succeed.
			writeKeySpaceMetadataStorage(keySpaceID, metadata);
			KeyspacePersistencyManager keySpace = new KeyspacePersistencyManager(this.replicaID, keySpaceID);
			this.keySpaces.put(keySpaceID, keySpace);
			
		} catch (IOException e) {
			e.printStackTrace();
			PersistencyTools.deleteDirRecursively(dir);
		} 
	}
	
	/**
	 * Modifies an existing keyspace. What the function does depends on the persistency policy configuration:
	 * If set to INSTANT or BATCH, the operation is immediately serviced. If set to NONE, this function has no effect.
	 * @param keySpaceID ID of the keyspace (folder) to modify. 
	 * @throws KeyspaceNotFoundException If the keyspace doesn't exist.
	 */
	public synchronized void modifyKeySpaceMetadata(String keySpaceID, NimbusKeyspaceMetadata metadata) throws KeyspaceAlreadyExistsException {
		
		switch(this.config.getPersistencyPolicy()) {
		case BATCH:
			innerModifyKeySpace(keySpaceID, metadata);
			break;
		case INSTANT:
			innerModifyKeySpace(keySpaceID, metadata);
			break;
		default:
			break;	
		}
	}
	
	private void innerModifyKeySpace(String keySpaceID, NimbusKeyspaceMetadata metadata) {
		
		// Unlike deletion, modification checks the in-memory map, so a folder not loaded at
		// startup or at creation is reported as missing.
		if(!this.keySpaces.containsKey(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		try {
			writeKeySpaceMetadataStorage(keySpaceID, metadata);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deletes an existing keyspace. What the function does depends on the persistency policy configuration:
	 * If set to INSTANT or BATCH, the operation is immediately serviced. If set to NONE, this function has no effect.
	 * @param keySpaceID Keyspace ID to delete.
	 * @throws KeyspaceNotFoundException In case the keyspace doesn't exist.
	 */
	public synchronized void deleteKeyspace(String keySpaceID) {
		
		switch(this.config.getPersistencyPolicy()) {
		case BATCH:
			innerDeleteKeySpace(keySpaceID);
			break;
		case INSTANT:
			innerDeleteKeySpace(keySpaceID);
			break;
		default:
			break;	
		}
	}
	
	private void innerDeleteKeySpace(String keySpaceID) {
		File dir = new File(PersistencyTools.keyspaceFolderPath(keySpaceID));
		
		if(!dir.exists())
			throw new KeyspaceNotFoundException(keySpaceID);
		
		// The keyspace is dropped from the map before its folder is removed. Queued batch
		// operations that target it will then fail with KeyspaceNotFoundException when flushed.
		this.keySpaces.remove(keySpaceID);
		
		PersistencyTools.deleteDirRecursively(dir);
	}
	
	/**
	 * Tests if there is a keyspace with the provided ID.
	 * @param keySpaceID ID of the keyspace to test.
	 * @return 'true' if there is a keyspace with the provided ID, 'false' otherwise.
	 */
	public synchronized boolean hasKeySpace(String keySpaceID) {
		// Checks only keyspaces known in memory, either loaded at startup or created through this
		// class.
		return this.keySpaces.containsKey(keySpaceID);
	}
	
	/**
	 * Creates a new collection storage. If the persistency policy is INSTANT or BATCH, the operation is 
	 * immediately serviced. If set to NONE, this function has no effect.
	 * @param keySpaceID ID of the keyspace where the collection is stored
	 * @param collectionID ID of the collection to add
	 * @param metadataCollection Metadata of this collection.
	 * @param policies Replication policies of this collection.
	 */
	public synchronized void createCollection(String keySpaceID, String collectionID, NimbusCollectionMetadata metadataCollection, NimbusReplicationPoliciesTriplet policies) {
		try {
			
			// Collection creation is applied at once under both BATCH and INSTANT. The IOException
			// is printed rather than thrown.
			switch(config.getPersistencyPolicy()) {
			case BATCH:
				innerCreateCollection(keySpaceID, collectionID, metadataCollection, policies);
				break;
			case INSTANT:
				innerCreateCollection(keySpaceID, collectionID, metadataCollection, policies);
				break;
			default:
				break;	
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void innerCreateCollection(String keySpaceID, String collectionID, NimbusCollectionMetadata metadata, NimbusReplicationPoliciesTriplet policies) throws KeyspaceNotFoundException, CollectionAlreadyExistsException, IOException  {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).createCollection(collectionID, metadata, policies);
	}
	
	/**
	 * Modifies an existing collection storage. What the function does depends on the persistency policy configuration:
	 * If set to INSTANT or BATCH, the operation is immediately serviced. If set to NONE, this function has no effect.
	 * @param keySpaceID ID of the keyspace where the collection of interest is stored
	 * @param collectionID ID of the collection to modify
	 * @param metadata Metadata of this collection.
	 * @throws KeyspaceNotFoundException If the provided keyspace does not exist
	 */
	public synchronized void modifyCollection(String keySpaceID, String collectionID, NimbusCollectionMetadata metadata, NimbusReplicationPoliciesTriplet policies) throws KeyspaceNotFoundException, CollectionAlreadyExistsException {
		try {
			// Collection modification is also never queued.
			switch(config.getPersistencyPolicy()) {
			case BATCH:
				innerModifyCollection(keySpaceID, collectionID, metadata, policies);
				break;
			case INSTANT:
				innerModifyCollection(keySpaceID, collectionID, metadata, policies);
				break;
			default:
				break;	
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	private void innerModifyCollection(String keySpaceID, String collectionID, NimbusCollectionMetadata metadata, NimbusReplicationPoliciesTriplet policies) throws CollectionAlreadyExistsException, IOException {
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).modifyCollection(collectionID, metadata, policies);
	}
	
	/**
	 * Deletes an existing collection storage. What the function does depends on the persistency policy configuration:
	 * If set to INSTANT, the operation is immediately serviced. If set to BATCH, the operation is scheduled and is only serviced during 
	 * batch processing. If set to NONE, this function has no effect.
	 * @param keySpaceID ID of the keyspace where the collection of interest is stored
	 * @param collectionID ID of the collection to delete
	 * @throws KeyspaceNotFoundException If the provided keyspace does not exist
	 * @throws CollectionNotFoundException If the provided collection does not exist.
	 */
	public synchronized void deleteCollection(String keySpaceID, String collectionID) throws KeyspaceNotFoundException, CollectionNotFoundException {
		try {
			
			switch(this.config.getPersistencyPolicy()) {
			
			case BATCH:
				// Collection deletions carry no object ID and no CRDT.
				this.batch(keySpaceID, collectionID, null, null, PersistantOperationType.DELETE_COLLECTION);
				break;
			case INSTANT:
				innerDeleteCollection(keySpaceID, collectionID);
				break;
			default:
				break;	
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	private void innerDeleteCollection(String keySpaceID, String collectionID) throws KeyspaceNotFoundException, CollectionNotFoundException, IOException {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).deleteCollection(collectionID);
	}
	
	/**
	 * Adds a new object into the storage. What the function does depends on the persistency policy configuration:
	 * If set to INSTANT, the insertion is immediately serviced. If set to BATCH, the insertion is scheduled and is only serviced during 
	 * batch processing. If set to NONE, this function has no effect.
	 * @param keySpaceID ID of the keyspace where the collection of interest is stored
	 * @param collectionID ID of the collection to add a new object
	 * @param objectID ID of the new object
	 * @param crdt New object to store
	 * @throws KeyspaceNotFoundException If the keyspace doesn't exist.
	 * @throws CollectionNotFoundException If the collection doesn't exist.
	 * @throws CRDTAlreadyExistsException If the object ID already exists.
	 * @throws DiskFullException If there is no space left in the storage disk.
	 */
	public synchronized void create(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws KeyspaceNotFoundException, CollectionNotFoundException, CRDTAlreadyExistsException, DiskFullException {
		try {
			
			switch(this.config.getPersistencyPolicy()) {
			
			case BATCH:
				this.batch(keySpaceID, collectionID, objectID, crdt, PersistantOperationType.CREATE);
				break;
			case INSTANT:
				innerCreate(keySpaceID, collectionID, objectID, crdt);
				break;
			default:
				break;	
			}
			
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	private void innerCreate(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws KeyspaceNotFoundException, CollectionNotFoundException, CRDTAlreadyExistsException, DiskFullException, IOException {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).create(collectionID, objectID, crdt);
	}
	
	/** 
	 * Modifies an existing object in the storage. What the function does depends on the persistency policy configuration:
	 * If set to INSTANT, the operation is immediately serviced. If set to BATCH, the operation is scheduled and is only serviced during 
	 * batch processing. If set to NONE, this function has no effect.
	 * @param keySpaceID ID of the keyspace where the collection of interest is stored
	 * @param collectionID ID of the collection where the object is stored
	 * @param objectID ID of the object
	 * @param crdt Modified object to replace the stored one.
	 */
	public synchronized void update(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) {
		
		try {
			
			// Under BATCH the stored object keeps its old value until the queue is flushed.
			switch(this.config.getPersistencyPolicy()) {
			
			case BATCH:
				this.batch(keySpaceID, collectionID, objectID, crdt, PersistantOperationType.UPDATE);
				break;
			case INSTANT:
				innerUpdate(keySpaceID, collectionID, objectID, crdt);
				break;
			default:
				break;	
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	private void innerUpdate(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt) throws KeyspaceNotFoundException, CollectionNotFoundException, CRDTNonExistentException, DiskFullException, IOException {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).update(collectionID, objectID, crdt);
		
	}
	
	/**
	 * Provides the object stored in the given keyspace and collection. 
	 * This operation is immediately serviced.
	 * @param keySpaceID ID of the keyspace where the collection of interest is stored
	 * @param collectionID ID of the collection where the object of interest is stored
	 * @param objectID ID of object to read
	 * @return Object of interest, or null if reading the storage failed
	 * @throws KeyspaceNotFoundException If the keyspace doesn't exist.
	 * @throws CollectionNotFoundException If the collection doesn't exist.
	 * @throws CRDTNonExistentException If the object ID doesn't exist.
	 */
	public synchronized DeltaCausalCRDT read(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID) throws KeyspaceNotFoundException, CollectionNotFoundException, CRDTNonExistentException {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		// An IOException is printed and turned into a null return, so callers must handle null as
		// well as the declared exceptions.
		try {
			
			return this.keySpaces.get(keySpaceID).read(collectionID, objectID);

		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads the entire storage.
	 * @return A map with CRDTs, their IDs and keyspace/collections where they are stored
	 */
	public synchronized Map<PersistentKeySpace, Map<String, PersistentCollection>> readStorage() {
		
		Map<PersistentKeySpace, Map<String, PersistentCollection>> storage = new HashMap<>();
		
		// One try wraps the whole loop. An IOException stops it, and the map returned holds only
		// the keyspaces read before the failure.
		try {
			
			for(KeyspacePersistencyManager keySpace : this.keySpaces.values()) {
				PersistentKeySpace keySpaceMetadata = keySpace.readMetadata();
				Map<String, PersistentCollection> keySpaceCRDTs = keySpace.readAll();
				// Entries are keyed by the keyspace metadata read from disk, not by the keyspace
				// ID.
				storage.put(keySpaceMetadata, keySpaceCRDTs);
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		
		return storage;
	}
	
	/**
	 * Removes an object from the storage. What the function does depends on the persistency policy configuration:
	 * If set to INSTANT, the operation is immediately serviced. If set to BATCH, the operation is scheduled and is only serviced during 
	 * batch processing. If set to NONE, this function has no effect.
	 * @param keySpaceID ID of the keyspace where the collection of interest is stored
	 * @param collectionID ID of the collection where the object is stored
	 * @param objectID ID of the object to delete
	 * @throws KeyspaceNotFoundException If the keyspace doesn't exist.
	 * @throws CollectionNotFoundException If the collection doesn't exist.
	 * @throws CRDTNonExistentException If the object ID doesn't exist.
	 */
	public synchronized void delete(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID) throws KeyspaceNotFoundException, CollectionNotFoundException, CRDTNonExistentException {
		
		try {
			
			switch(this.config.getPersistencyPolicy()) {
			
			case BATCH:
				// Deletions carry no CRDT. Batch processing only uses the object ID for this type.
				this.batch(keySpaceID, collectionID, objectID, null, PersistantOperationType.DELETE);
				break;
			case INSTANT:
				innerDelete(keySpaceID, collectionID, objectID);
				break;
			default:
				break;	
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	private void innerDelete(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID) throws KeyspaceNotFoundException, CollectionNotFoundException, CRDTNonExistentException, IOException  {

		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).delete(collectionID, objectID);
	}
	
	/**
	 * Aligns the storage files. That is, all objects are placed consecutively on disk to avoid fragmentation. 
	 * Deleted objects free the space that can be later reused for new ones.
	 */
	public synchronized void align() {
		
		// Aligns every loaded keyspace in turn. Keyspaces are not reloaded from disk first.
		Iterator<KeyspacePersistencyManager> it = this.keySpaces.values().iterator();
		
		while(it.hasNext()) {
			KeyspacePersistencyManager manager = it.next();
			
			manager.align();
		}
	}
	
	/**
	 * Aligns the storage files of the provided keyspace. That is, all objects are placed consecutively on disk to avoid fragmentation. 
	 * Deleted objects free the space that can be later reused for new ones. Handy to avoid a full alignment of the storage.
	 * @param keySpaceID ID of the keyspace to be aligned.
	 */
	public synchronized void align(String keySpaceID) {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).align();
	}
	
	/**
	 * Aligns the storage files of the provided keyspace ID and provided collection ID. 
	 * That is, all objects are placed consecutively on disk to avoid fragmentation. 
	 * Deleted objects free the space that can be later reused for new ones. 
	 * Handy to avoid a full alignment of the storage or the keyspace.
	 * @param keySpaceID ID of the keyspace to be aligned.
	 * @param collectionID ID of the collection within the keyspace to be aligned.
	 */
	public synchronized void align(String keySpaceID, String collectionID) {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).align(collectionID);
	}
	
	/**
	 * Aligns the storage control/aux files. That is, blocks are joined when possible to reduce the total storage memory occupation. 
	 */
	public synchronized void alignEmptyBlocks() {
		
		// This is also the task run periodically by the scheduler set up in initializeStorage.
		Iterator<KeyspacePersistencyManager> it = this.keySpaces.values().iterator();
		
		while(it.hasNext()) {
			KeyspacePersistencyManager manager = it.next();
			
			manager.alignEmptyBlocks();
		}
	}
	
	/**
	 * Aligns the keyspace control/aux files. That is, blocks are joined when possible to reduce the total storage memory occupation. 
	 */
	public synchronized void alignEmptyBlocks(String keySpaceID) {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).alignEmptyBlocks();
	}
	
	/**
	 * Aligns the collection control/aux files. That is, blocks are joined when possible to reduce the total storage memory occupation. 
	 */
	public synchronized void alignEmptyBlocks(String keySpaceID, String collectionID) {
		
		if(!this.hasKeySpace(keySpaceID))
			throw new KeyspaceNotFoundException(keySpaceID);
		
		this.keySpaces.get(keySpaceID).alignEmptyBlocks(collectionID);
	}
	
	/**
	 * Queues an operation and, once the batch size is reached, applies all pending operations.
	 */
	private void batch(String keySpaceID, String collectionID, CRDTTypeKeyPair objectID, DeltaCausalCRDT crdt, PersistantOperationType type) {
		PendingPersistencyOperation pOperation = 
				new PendingPersistencyOperation(keySpaceID, collectionID, objectID, crdt, type);
		
		this.pendingOps.add(pOperation);
		
		// Operations are only applied when the queue length equals the batch size exactly. With a
		// batch size of 3, the first two calls only queue and the third applies all three in
		// arrival order, so a create queued before an update of the same object is written first.
		if(this.pendingOps.size() == this.config.getBatchSize()) {
			
			Iterator<PendingPersistencyOperation> it = this.pendingOps.iterator();
			while(it.hasNext()) {
				PendingPersistencyOperation pOp = it.next();
				
				try {
					
					switch(pOp.getOp()) {
					case CREATE:
						innerCreate(pOp.getKeySpaceID(), pOp.getCollectionID(), pOp.getObjectID(), pOp.getCrdt());
						break;
					case DELETE:
						innerDelete(pOp.getKeySpaceID(), pOp.getCollectionID(), pOp.getObjectID());
						break;
					case UPDATE:
						innerUpdate(pOp.getKeySpaceID(), pOp.getCollectionID(), pOp.getObjectID(), pOp.getCrdt());
						break;
					case DELETE_COLLECTION:
						innerDeleteCollection(pOp.getKeySpaceID(), pOp.getCollectionID());
						break;
					default:
						break;
					}
					
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
				}
				// Each operation is removed after it runs, even if it failed, so an
				// applied or failed operation is never replayed by a later flush. Unchecked
				// exceptions from an inner call are caught too, so one failing operation does not
				// stop the flush or leave the queue above the batch size.
				it.remove();
			}
		}
	}
	
	/**
	 * Loads every keyspace folder under the given path and schedules the periodic empty block alignment.
	 */
	private void initializeStorage(String pathName) {
		
		File dir = new File(pathName);
		
		// The storage root is created on first start, so an empty install loads no keyspaces.
		if(!dir.exists()) 
			dir.mkdir();
		
		File[] innerDirs = dir.listFiles();
		
		for(File innerDir : innerDirs) {
			// Only visible directories become keyspaces, and the folder name is used as the
			// keyspace ID, matching the folder created by createKeyspace.
			if(!innerDir.isHidden() && !innerDir.isFile()) {
					String keySpaceID = innerDir.getName();
					KeyspacePersistencyManager manager = new KeyspacePersistencyManager(this.replicaID, keySpaceID);
					this.keySpaces.put(keySpaceID, manager);
			}
		}
		
		Runnable alignBlocksTask =  () -> alignEmptyBlocks();
		ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
		// The period comes from config in milliseconds and must be positive, or
		// scheduleAtFixedRate throws IllegalArgumentException. With one thread and fixed-rate
		// scheduling, runs never overlap.
		service.scheduleAtFixedRate(alignBlocksTask, PersistencyTools.INITIAL_DELAY, this.config.getPersistencyCleanTimeout(), TimeUnit.MILLISECONDS);
        
	}
	
	private void writeKeySpaceMetadataStorage(String keySpaceID, NimbusKeyspaceMetadata metadata) throws IOException, CollectionAlreadyExistsException {
		try (RandomAccessFile file = new RandomAccessFile(PersistencyTools.keyspaceMetadataPath(keySpaceID), "rw")) {
		// Truncating before writing means a shorter serialization leaves no trailing bytes from
		// the previous metadata.
		file.setLength(0);
		file.seek(0);
		
		PersistentKeySpace.serialize(file, metadata);
		
		}
	}
}
