/*
 * Every data operation first goes through getOrBindKeySpace, which pairs the in-memory
 * NimbusKeySpace with the metadata object currently held for that keyspace and rebuilds it when
 * that object has changed. Mutations update the metadata, the local policies and the in-memory
 * data first, then write through the private persist helpers. Those helpers log disk failures
 * instead of throwing, so memory and disk can drift apart. Metadata arriving from other replicas
 * is merged into NimbusInformationUnitChanges that report creation, removal or the start of
 * replication, and tombstones drop the affected data. The constructor reloads the disk copy before
 * any other method can run.
 */
package pt.unl.fct.di.novasys.nimbus.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.nimbus.storage.config.NimbusLocalConfigStorage;
import pt.unl.fct.di.novasys.nimbus.storage.data.NimbusCollection;
import pt.unl.fct.di.novasys.nimbus.storage.data.NimbusKeySpace;
import pt.unl.fct.di.novasys.nimbus.storage.data.NimbusReplicationStorage;
import pt.unl.fct.di.novasys.nimbus.utils.ExecuteGenericCRDTsHelper;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusCRDTResult;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusCache;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConfiguration;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.MerkleNode;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusMetadataStorage;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.NimbusPersistency;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentCollection;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentKeySpace;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusPersistencyPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationPoliciesTriplet;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.CRDTTags;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.NimbusPair;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusKeySpaceConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusChanges;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDataChanges;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusInformationUnitChanges;

/**
 * The storage of one Nimbus replica: keyspace and collection metadata (with its Merkle tree), the
 * local data of the units this replica holds, the local read/write/delete policies, the cache of
 * remote reads, and the on-disk copy kept through NimbusPersistency, from which it reloads at
 * start. CRDT operations are applied locally only on units this replica replicates; otherwise the
 * result carries the collection's policy.
 */
public class NimbusStorage {

    /**
     * Used only by the persistency paths, to report disk failures that are deliberately not
     * rethrown.
     */
    private static final Logger logger = LogManager.getLogger(NimbusStorage.class);

    private final ReplicaID myself;
    private final NimbusConfiguration config;

    /**
     * Authoritative view of keyspaces, collections and their objects; data and boundKeySpaces are
     * kept in step with it by getOrBindKeySpace.
     */
    private final NimbusMetadataStorage metadata;
    /**
     * In-memory CRDT state per keyspace, reached through getOrBindKeySpace rather than directly,
     * except in getRandomCollectionItems.
     */
    private final NimbusReplicationStorage data;
    /**
     * Read, write and delete policy per collection, returned to callers when this replica does not
     * replicate the collection.
     */
    private final NimbusLocalConfigStorage localConfig;
    private final NimbusCache cache;
    /**
     * Null when the configured policy is NONE, and every persist and drop helper checks this
     * before touching disk.
     */
    private final NimbusPersistency persistency;

    // Metadata object each local keyspace was built on; a replaced object means a rebuilt keyspace
    private final Map<String, NimbusKeyspaceMetadata> boundKeySpaces;

    public NimbusStorage(ReplicaID myself, NimbusConfiguration config) {
        this.myself = myself;
        this.config = config;
        this.metadata = new NimbusMetadataStorage(myself);
        this.data = new NimbusReplicationStorage();
        this.localConfig = new NimbusLocalConfigStorage();
        this.cache = new NimbusCache(config);
        this.boundKeySpaces = new HashMap<>();

        // With no persistency there is nothing to reload, so the replica starts empty.
        if (config.getPersistencyPolicy() == NimbusPersistencyPolicies.NONE) {
            this.persistency = null;
        } else {
            this.persistency = NimbusPersistency.getInstance();
            // initialize must come before loadFromPersistency, and the load must come last because
            // it uses metadata, localConfig and boundKeySpaces, which are all assigned above.
            this.persistency.initialize(myself, config);
            loadFromPersistency();
        }
    }

    public ReplicaID getMyself() {
        return myself;
    }

    /* ------------------------------------------ Keyspaces ------------------------------------------ */

    public NimbusKeyspaceMetadata addKeyspace(String keySpaceID, NimbusKeySpaceCreationConfig creationConfig) {
        // The duplicate check happens here, before metadata is touched, so a repeated ID leaves
        // every structure unchanged.
        if (metadata.containsKeyspace(keySpaceID))
            throw new KeyspaceAlreadyExistsException(keySpaceID);
        NimbusKeyspaceMetadata keySpace = metadata.addKeySpace(keySpaceID, creationConfig);
        // Binding right away gives the new keyspace an in-memory NimbusKeySpace before the first
        // collection is added to it.
        getOrBindKeySpace(keySpaceID);
        persistKeySpace(keySpaceID, keySpace);
        return keySpace;
    }

    public NimbusKeyspaceMetadata modifyKeySpace(String keySpaceID, ModifyNimbusKeySpaceConfig modifyConfig) {
        // Only metadata changes, so the bound NimbusKeySpace is kept if metadata.modifyKeySpace
        // keeps the same object.
        NimbusKeyspaceMetadata keySpace = metadata.modifyKeySpace(keySpaceID, modifyConfig);
        persistKeySpace(keySpaceID, keySpace);
        return keySpace;
    }

    public NimbusKeyspaceMetadata removeKeyspace(String keySpaceID) {
        NimbusKeyspaceMetadata keySpace = metadata.removeKeySpace(keySpaceID);
        // Drops the in-memory data, the binding and the disk copy, so a later keyspace with the
        // same ID starts from scratch.
        dropKeySpaceData(keySpaceID);
        return keySpace;
    }

    public NimbusKeySpaceConfig getKeySpaceConfig(String keySpaceID) {
        // getAuthorizedKeySpace is used instead of getKeySpace, so access rules in the metadata
        // layer apply to this read.
        return new NimbusKeySpaceConfig(metadata.getAuthorizedKeySpace(keySpaceID));
    }

    /* ------------------------------------------ Collections ------------------------------------------ */

    public NimbusCollectionMetadata addCollection(String keySpaceID, String collectionID, NimbusCollectionCreationConfig creationConfig) {
        // The keyspace must already exist in metadata; the collection ID is checked against it
        // before anything is created.
        NimbusKeyspaceMetadata keySpace = metadata.getKeySpace(keySpaceID);
        if (keySpace.containsCollection(collectionID))
            throw new CollectionAlreadyExistsException(collectionID);

        NimbusCollectionMetadata collection = metadata.addCollection(keySpaceID, collectionID, creationConfig);
        // The policies returned here are the ones written to disk, so the stored copy matches what
        // localConfig now holds.
        NimbusReplicationPoliciesTriplet policies = localConfig.addCollection(keySpaceID, collectionID,
                creationConfig.getReadPolicy(), creationConfig.getUpWritePolicy(), creationConfig.getDeletePolicy());
        // The data side is built from the metadata object just created, so later merges compare
        // against that same object.
        getOrBindKeySpace(keySpaceID).addCollection(collection, creationConfig);

        persistCollection(keySpaceID, collectionID, collection, policies);
        return collection;
    }

    public NimbusCollectionMetadata modifyCollection(String keySpaceID, String collectionID, ModifyNimbusCollectionConfig modifyConfig) {
        // Metadata and policies change together and are persisted as one record; in-memory CRDT
        // data is left as is.
        NimbusCollectionMetadata collection = metadata.modifyCollection(keySpaceID, collectionID, modifyConfig);
        NimbusReplicationPoliciesTriplet policies = localConfig.modifyCollection(keySpaceID, collectionID, modifyConfig);
        persistCollection(keySpaceID, collectionID, collection, policies);
        return collection;
    }

    public NimbusCollectionMetadata removeCollection(String keySpaceID, String collectionID) {
        NimbusKeyspaceMetadata keySpace = metadata.getKeySpace(keySpaceID);
        if (!keySpace.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        // In-memory data is removed before the metadata entry and the disk copy are removed.
        getOrBindKeySpace(keySpaceID).removeCollection(collectionID);
        NimbusCollectionMetadata collection = metadata.removeCollection(keySpaceID, collectionID);
        dropCollectionData(keySpaceID, collectionID);
        return collection;
    }

    public NimbusCollectionConfig getCollectionConfig(String keySpaceID, String collectionID) {
        NimbusCollectionMetadata collection = metadata.getAuthorizedCollection(keySpaceID, collectionID);
        // A tombstoned collection is reported as not found, just like an absent one.
        if (collection == null || collection.hasTombstone())
            throw new CollectionNotFoundException(collectionID);
        return new NimbusCollectionConfig(collection);
    }

    /* ------------------------------------------ Collection state ------------------------------------------ */

    public NimbusDelta getCollection(String keySpaceID, String collectionID) {
        // Binding here means a keyspace whose metadata object was replaced is rebuilt before its
        // collection is read.
        return getOrBindKeySpace(keySpaceID).getCollection(collectionID);
    }

    /**
     * The state of every live collection of the keyspace.
     */
    public Map<String, NimbusDelta> getCollections(String keySpaceID) {
        NimbusKeySpace keySpace = getOrBindKeySpace(keySpaceID);
        Map<String, NimbusDelta> collections = new HashMap<>();
        // The metadata map can list collections that containsCollection rejects, and only the
        // accepted ones are returned.
        for (String collectionID : metadata.getKeySpace(keySpaceID).getCollections().keySet()) {
            if (metadata.containsCollection(keySpaceID, collectionID))
                collections.put(collectionID, keySpace.getCollection(collectionID));
        }
        return collections;
    }

    public void addReplicatedKeySpace(String keySpaceID) {
        // A keyspace unknown to metadata is ignored rather than created, because a binding needs
        // its metadata object.
        if (metadata.containsKeyspace(keySpaceID))
            getOrBindKeySpace(keySpaceID);
    }

    /**
     * Merges the state fetched from another replica into a collection this replica now holds,
     * joining its replica set first when it is not yet in it.
     */
    public NimbusChanges<NimbusID, Object> addReplicatedCollection(String keySpaceID, String collectionID, NimbusDelta collection) {
        NimbusCollectionMetadata collectionMetadata;
        // Joining the replica set only when not yet in it keeps a repeated call from adding this
        // replica twice.
        if (metadata.isReplicating(keySpaceID, collectionID))
            collectionMetadata = metadata.getCollection(keySpaceID, collectionID);
        else
            collectionMetadata = metadata.replicateAndGetCollection(keySpaceID, collectionID);

        NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT> changes = getOrBindKeySpace(keySpaceID)
                .addReplicatedCollection(collectionMetadata, collection, config.hasMinimalDeltaOptimization());
        // The collection record goes to disk before applyDataChanges writes its objects into it.
        persistCollection(keySpaceID, collectionID, collectionMetadata, localConfig.getPolicies(keySpaceID, collectionID));
        // The merged objects also update the collection's object list in metadata, through
        // mergeObject inside applyDataChanges.
        NimbusDataChanges<NimbusID, Object> dataChanges = applyDataChanges(keySpaceID, collectionID, collectionMetadata, changes);

        NimbusInformationUnitChanges unitChanges = new NimbusInformationUnitChanges(keySpaceID, collectionID, collectionMetadata);
        return new NimbusChanges<>(unitChanges, dataChanges);
    }

    public NimbusPair<NimbusDataChanges<NimbusID, Object>, NimbusDelta> mergeCollection(String keySpaceID, String collectionID, NimbusDelta delta) {
        NimbusPair<NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT>, NimbusDelta> merge =
                getOrBindKeySpace(keySpaceID).mergeCollection(collectionID, delta, config.hasMinimalDeltaOptimization());
        NimbusCollectionMetadata collectionMetadata = metadata.getCollection(keySpaceID, collectionID);
        NimbusDataChanges<NimbusID, Object> dataChanges = applyDataChanges(keySpaceID, collectionID, collectionMetadata, merge.getKey());
        return new NimbusPair<>(dataChanges, merge.getValue());
    }

    public boolean hasUnseenState(String keySpaceID, String collectionID, VersionVector versionVector) {
        return getOrBindKeySpace(keySpaceID).hasUnseenState(collectionID, versionVector);
    }

    /* ------------------------------------------ CRDT operations ------------------------------------------ */

    public NimbusCRDTResult createCRDT(String keySpaceID, String collectionID, ReplicatedStructuresOperations.ReplicatedDataTypes dataType,
                                       Serializable initialValue, String pureID) {
        // Throws for an unknown keyspace or collection. The replicating check below only routes
        // known collections.
        checkCollection(keySpaceID, collectionID);
        // When this replica does not hold the collection, nothing is created and the result
        // carries the write policy, so the caller can route the operation elsewhere.
        if (!metadata.isReplicating(keySpaceID, collectionID))
            return new NimbusCRDTResult(pureID, localConfig.getCollectionUpWritePolicy(keySpaceID, collectionID));

        NimbusKeySpace keySpace = getOrBindKeySpace(keySpaceID);
        NimbusPair<NimbusID, NimbusCRDT> created = keySpace.createCRDT(collectionID, dataType, initialValue, pureID);
        // Registers the object's ID in the collection metadata, which feeds the Merkle tree used
        // to compare replicas.
        metadata.addItem(keySpaceID, collectionID, pureID);

        // The disk key needs the causal CRDT type. Here it is derived from the requested data type
        // in its delta flavour, because the stored object only gives its type after creation.
        CRDTsTypes type = CRDTsTypes.toCausalCRDTType(CRDTsTypes.FLAVOR.DELTA, dataType);
        // The object read back from the keyspace is what gets written, so the disk copy holds the
        // state after the initial value was applied.
        persistCreate(keySpaceID, collectionID, new CRDTTypeKeyPair(pureID, type), keySpace.getCRDT(collectionID, pureID).getCRDT());
        return new NimbusCRDTResult(pureID, created.getValue());
    }

    public NimbusCRDTResult readCRDT(String keySpaceID, String collectionID, String pureID) {
        checkCollection(keySpaceID, collectionID);
        if (!metadata.isReplicating(keySpaceID, collectionID))
            return new NimbusCRDTResult(pureID, localConfig.getCollectionReadPolicy(keySpaceID, collectionID));
        return new NimbusCRDTResult(pureID, getOrBindKeySpace(keySpaceID).getCRDT(collectionID, pureID));
    }

    /**
     * The result holds the delta of the update, which is what the other replicas need.
     */
    public NimbusCRDTResult updateCRDT(String keySpaceID, String collectionID, String pureID,
                                       ReplicatedStructuresOperations opType, Object value) {
        checkCollection(keySpaceID, collectionID);
        if (!metadata.isReplicating(keySpaceID, collectionID))
            return new NimbusCRDTResult(pureID, localConfig.getCollectionUpWritePolicy(keySpaceID, collectionID));

        // The first element of the pair goes back to the caller; the second, a DeltaCausalCRDT, is
        // what gets written to disk.
        NimbusPair<NimbusCRDT, DeltaCausalCRDT> updated = getOrBindKeySpace(keySpaceID).updateCRDT(collectionID, pureID, opType, value);
        DeltaCausalCRDT crdt = updated.getValue();
        persistUpdate(keySpaceID, collectionID, new CRDTTypeKeyPair(pureID, crdt.getType()), crdt);
        return new NimbusCRDTResult(pureID, updated.getKey());
    }

    public NimbusCRDTResult removeCRDT(String keySpaceID, String collectionID, String pureID) {
        checkCollection(keySpaceID, collectionID);
        if (!metadata.isReplicating(keySpaceID, collectionID))
            return new NimbusCRDTResult(pureID, localConfig.getCollectionDeletePolicy(keySpaceID, collectionID));

        NimbusKeySpace keySpace = getOrBindKeySpace(keySpaceID);
        // The type is read before deleting because the disk key needs it and the object is gone
        // from the keyspace afterwards.
        CRDTsTypes type = keySpace.getCRDT(collectionID, pureID).getCRDT().getType();
        NimbusCRDT removed = keySpace.deleteCRDT(collectionID, pureID);
        // Removing the ID from metadata keeps the Merkle tree in step with the local data.
        metadata.removeItem(keySpaceID, collectionID, pureID);
        persistDelete(keySpaceID, collectionID, new CRDTTypeKeyPair(pureID, type));
        return new NimbusCRDTResult(pureID, removed);
    }

    /* ------------------------------------------ Cache and eviction ------------------------------------------ */

    public void putInCache(NimbusID nimbusID, DeltaCausalCRDT crdt) {
        cache.put(nimbusID, crdt);
    }

    public DeltaCausalCRDT getInCache(NimbusID nimbusID) {
        // Only entries the cache still judges valid are returned.
        return cache.getIfValid(nimbusID);
    }

    public void evictCacheEntries() {
        // Eviction is explicit: expired entries stay until this is called.
        cache.evictInvalidEntries();
    }

    public List<String> evictExpiredCRDTs(String keySpaceID, String collectionID) {
        NimbusKeySpace keySpace = getOrBindKeySpace(keySpaceID);
        // The full keys, which carry the types needed to delete from disk, are gathered before
        // eviction runs. With no persistency the walk is skipped and an empty map is used instead.
        Map<String, CRDTTypeKeyPair> keys = persistency == null ? Collections.emptyMap() : keysOf(keySpace.getCollection(collectionID));
        List<String> evicted = keySpace.evictExpiredCRDTs(collectionID);
        if (!evicted.isEmpty()) {
            // Evicted IDs leave metadata as well, so the Merkle tree no longer lists them.
            metadata.removeItems(keySpaceID, collectionID, evicted);
            for (String pureID : evicted) {
                CRDTTypeKeyPair key = keys.get(pureID);
                // An ID with no key in the map gets no disk delete; with persistency off that is
                // every ID.
                if (key != null)
                    persistDelete(keySpaceID, collectionID, key);
            }
        }
        return evicted;
    }

    /**
     * Up to n objects of a random collection this replica holds, with their tags. Empty when it
     * holds none.
     */
    public Iterator<Map.Entry<NimbusID, NimbusCRDT>> getRandomCollectionItems(int n) {
        List<String> keySpaces = new ArrayList<>();
        // Only keyspaces known to both data and metadata take part, so keyspaces that were dropped
        // or never bound are never picked.
        for (NimbusKeySpace keySpace : data.getKeySpaces()) {
            if (metadata.containsKeyspace(keySpace.getKeySpaceID()))
                keySpaces.add(keySpace.getKeySpaceID());
        }
        Map<NimbusID, NimbusCRDT> items = new HashMap<>();
        if (keySpaces.isEmpty())
            return items.entrySet().iterator();

        // A keyspace is picked first and then one of its collections, so if the pick is not
        // replicated the result is empty even when other collections would have items.
        String keySpaceID = NimbusUtils.random(keySpaces);
        NimbusCollection collection = data.getKeySpace(keySpaceID).getRandomCollection();
        if (collection == null || !metadata.isReplicating(keySpaceID, collection.getCollectionID()))
            return items.entrySet().iterator();

        NimbusPair<Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>>, Map<String, CRDTTags>> content = collection.iterator();
        Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = content.getKey();
        // Stops at n items, so n of zero or below gives an empty iterator. For example, n = 3 over
        // five objects yields three, in iteration order.
        while (it.hasNext() && items.size() < n) {
            Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> entry = it.next();
            CRDTTypeKeyPair key = entry.getKey();
            // Each item is keyed by a NimbusID built from keyspace, collection, pure ID and CRDT
            // type, the same form used in applyDataChanges.
            NimbusID nimbusID = NimbusUtils.extractNimbusID(keySpaceID, collection.getCollectionID(), key.getKey(), key.getType());
            // Each entry's tags are looked up by pure ID in the tag map returned next to the
            // iterator.
            items.put(nimbusID, new NimbusCRDT(entry.getValue().copy(), content.getValue().get(key.getKey())));
        }
        return items.entrySet().iterator();
    }

    /* ------------------------------------------ Metadata ------------------------------------------ */

    public byte[] getMetadataHash() {
        // Replicas compare this root hash first and descend the tree only when it differs.
        return metadata.getMerkleTreeRootHash();
    }

    public Set<NimbusID> getInformationUnits() {
        return metadata.getInformationUnits();
    }

    public boolean equalRootHash(byte[] root) {
        return metadata.equalRootHash(root);
    }

    public MerkleNode metadataRoot() {
        return metadata.getRootNode();
    }

    public Set<GenericMetadataState> getMissingInformationUnits(Set<NimbusID> informationUnits) {
        // Returns the metadata states this replica holds for units the given set lacks.
        return metadata.getMissingInformationUnits(informationUnits);
    }

    public Set<GenericMetadataState> getDivergentInformationUnits(MerkleNode root) {
        // Walks the given tree against the local one to find units whose state differs.
        return metadata.getDivergentInformationUnits(root);
    }

    /**
     * Null when the merge changed nothing.
     */
    public NimbusInformationUnitChanges mergeKeyspaceMetadata(NimbusKeyspaceMetadata other) {
        String keySpaceID = other.getKeySpaceID();
        // Both flags are captured before the merge, because the merge changes the answers to both
        // questions.
        boolean existed = metadata.containsKeyspace(keySpaceID);
        boolean wasReplicating = existed && metadata.isReplicatingKeyspace(keySpaceID);

        // A merge that changes nothing produces no event and no disk write.
        if (!metadata.mergeKeySpace(other))
            return null;

        NimbusKeyspaceMetadata local = metadata.getKeyspacesCollections().get(keySpaceID);
        NimbusInformationUnitChanges changes = new NimbusInformationUnitChanges(keySpaceID, local);
        // A tombstone on a keyspace never held here produces changes with no removal flag and
        // drops nothing, since there is no local data.
        if (local.hasTombstone()) {
            if (existed) {
                changes.setRemovedInformationUnit();
                dropKeySpaceData(keySpaceID);
            }
            return changes;
        }
        if (!existed)
            changes.setCreatedInformationUnit();
        // Signals the switch from not replicating to replicating, so the caller can fetch the
        // keyspace's state.
        if (!wasReplicating && local.isReplicating())
            changes.setStartedReplicating();
        // Only live keyspaces are persisted; tombstoned ones were dropped above.
        persistKeySpace(keySpaceID, local);
        return changes;
    }

    /**
     * Null when the merge changed nothing or the keyspace is unknown here.
     */
    public NimbusInformationUnitChanges mergeCollectionMetadata(NimbusCollectionMetadata other) {
        String keySpaceID = other.getKeySpaceID();
        String collectionID = other.getCollectionID();
        // The raw map is read instead of containsKeyspace, so a keyspace listed there is still
        // found even if containsKeyspace would reject it.
        NimbusKeyspaceMetadata keySpace = metadata.getKeyspacesCollections().get(keySpaceID);
        if (keySpace == null)
            return null;

        // existed, previous and wasReplicating are taken before the merge, which may replace the
        // collection object or change this replica's membership.
        boolean existed = keySpace.containsCollection(collectionID);
        NimbusCollectionMetadata previous = keySpace.getCollection(collectionID);
        // This is compared after the merge to tell whether this replica has just joined the
        // collection's replica set.
        boolean wasReplicating = metadata.isReplicating(keySpaceID, collectionID);

        if (!metadata.mergeCollection(other))
            return null;

        NimbusCollectionMetadata local = keySpace.getCollection(collectionID);
        NimbusInformationUnitChanges changes = new NimbusInformationUnitChanges(keySpaceID, collectionID, local);
        if (local.hasTombstone()) {
            if (existed) {
                changes.setRemovedInformationUnit();
                // Only the disk copy is removed here.
                dropCollectionData(keySpaceID, collectionID);
            }
            return changes;
        }
        // A collection whose metadata object was replaced drops the data built on the old one
        if (previous != null && previous != local && metadata.containsKeyspace(keySpaceID))
            getOrBindKeySpace(keySpaceID).removeCollection(collectionID);
        if (!existed)
            changes.setCreatedInformationUnit();
        if (!wasReplicating && metadata.isReplicating(keySpaceID, collectionID))
            changes.setStartedReplicating();
        // The disk write is skipped when containsKeyspace rejects the keyspace, since
        // persistCollection would otherwise create a keyspace entry for it.
        if (metadata.containsKeyspace(keySpaceID))
            persistCollection(keySpaceID, collectionID, local, localConfig.getPolicies(keySpaceID, collectionID));
        return changes;
    }

    /**
     * Null when the roots still differ after merging the given units.
     */
    public Set<NimbusInformationUnitChanges> mergeMissingUIs(Set<GenericMetadataState> informationUnits, byte[] rootHash) {
        // The merge is kept even when null is returned; null only tells the caller the trees still
        // disagree.
        Set<NimbusInformationUnitChanges> changes = mergeMetadata(informationUnits);
        // Example: merging three received units that still leave a divergent collection elsewhere
        // makes the hashes differ, so the caller gets null and must sync again.
        if (!metadata.equalRootHash(rootHash))
            return null;
        return changes;
    }

    /**
     * Keyspaces are merged before collections, so a collection finds its keyspace.
     */
    public Set<NimbusInformationUnitChanges> mergeMetadata(Set<GenericMetadataState> informationUnits) {
        Set<NimbusInformationUnitChanges> changes = new HashSet<>();
        // If one pass ran in set order, a collection met before its unknown keyspace would return
        // null in mergeCollectionMetadata and be dropped.
        for (GenericMetadataState unit : informationUnits) {
            if (unit instanceof NimbusKeyspaceMetadata keySpace) {
                NimbusInformationUnitChanges change = mergeKeyspaceMetadata(keySpace);
                if (change != null)
                    changes.add(change);
            }
        }
        for (GenericMetadataState unit : informationUnits) {
            if (unit instanceof NimbusCollectionMetadata collection) {
                NimbusInformationUnitChanges change = mergeCollectionMetadata(collection);
                if (change != null)
                    changes.add(change);
            }
        }
        return changes;
    }

    /* ------------------------------------------ Private ------------------------------------------ */

    private void checkCollection(String keySpaceID, String collectionID) {
        // Keyspace first, so a missing keyspace raises KeyspaceNotFoundException rather than a
        // collection error.
        if (!metadata.containsKeyspace(keySpaceID))
            throw new KeyspaceNotFoundException(keySpaceID);
        if (!metadata.containsCollection(keySpaceID, collectionID))
            throw new CollectionNotFoundException(collectionID);
    }

    /**
     * The local keyspace built on the current metadata object of the keyspace.
     */
    private NimbusKeySpace getOrBindKeySpace(String keySpaceID) {
        NimbusKeyspaceMetadata keySpaceMetadata = metadata.getKeySpace(keySpaceID);
        NimbusKeySpace keySpace = data.getKeySpace(keySpaceID);
        // Identity comparison, not equals. A metadata object replaced by a merge triggers a
        // rebuild, and the new NimbusKeySpace is registered under the same ID in data.
        if (keySpace == null || boundKeySpaces.get(keySpaceID) != keySpaceMetadata) {
            keySpace = new NimbusKeySpace(keySpaceMetadata);
            data.addKeySpace(keySpaceID, keySpace);
            // The object recorded here is what the next call compares against.
            boundKeySpaces.put(keySpaceID, keySpaceMetadata);
        }
        return keySpace;
    }

    private void dropKeySpaceData(String keySpaceID) {
        // Memory is cleared whatever happens on disk, and the disk delete runs only when the
        // keyspace was actually stored.
        data.removeKeySpace(keySpaceID);
        boundKeySpaces.remove(keySpaceID);
        if (persistency != null && persistency.hasKeySpace(keySpaceID)) {
            try {
                persistency.deleteKeyspace(keySpaceID);
            } catch (RuntimeException e) {
                logger.error("Could not delete keyspace {} from disk: {}", keySpaceID, e.getMessage());
            }
        }
    }

    private void dropCollectionData(String keySpaceID, String collectionID) {
        // Only the disk copy is touched, and only when the keyspace has a disk entry.
        if (persistency != null && persistency.hasKeySpace(keySpaceID)) {
            try {
                persistency.deleteCollection(keySpaceID, collectionID);
            } catch (RuntimeException e) {
                logger.error("Could not delete collection {} from disk: {}", collectionID, e.getMessage());
            }
        }
    }

    /**
     * Turns data changes keyed by CRDT key into changes keyed by NimbusID holding the values, and
     * writes them through to disk and to the collection's object list.
     */
    private NimbusDataChanges<NimbusID, Object> applyDataChanges(String keySpaceID, String collectionID, NimbusCollectionMetadata collectionMetadata,
                                                                  NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT> changes) {
        NimbusDataChanges<NimbusID, Object> result = new NimbusDataChanges<>();
        // Creations mark the object as live in the collection's object list (mergeObject with
        // false) before it is written to disk.
        for (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> creation : changes.getCreations()) {
            CRDTTypeKeyPair key = creation.getKey();
            collectionMetadata.mergeObject(key.getKey(), false);
            persistCreate(keySpaceID, collectionID, key, creation.getValue());
            // The returned change holds the plain value from ExecuteGenericCRDTsHelper, not the
            // CRDT, keyed by the NimbusID.
            result.addCreation(NimbusUtils.extractNimbusID(keySpaceID, collectionID, key.getKey(), key.getType()),
                    ExecuteGenericCRDTsHelper.getValue(creation.getValue()));
        }
        // Updates leave the object list alone, since the object is already listed, and only
        // rewrite the disk copy.
        for (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> update : changes.getUpdates()) {
            CRDTTypeKeyPair key = update.getKey();
            persistUpdate(keySpaceID, collectionID, key, update.getValue());
            result.addUpdate(NimbusUtils.extractNimbusID(keySpaceID, collectionID, key.getKey(), key.getType()),
                    ExecuteGenericCRDTsHelper.getValue(update.getValue()));
        }
        for (CRDTTypeKeyPair key : changes.getDeletes()) {
            // Deletes mark the object as removed (mergeObject with true) and remove it from disk.
            collectionMetadata.mergeObject(key.getKey(), true);
            persistDelete(keySpaceID, collectionID, key);
            result.addDelete(NimbusUtils.extractNimbusID(keySpaceID, collectionID, key.getKey(), key.getType()));
        }
        return result;
    }

    private Map<String, CRDTTypeKeyPair> keysOf(NimbusDelta collection) {
        Map<String, CRDTTypeKeyPair> keys = new HashMap<>();
        // The collection delta is assumed to be a DeltaOORMap; its iterator gives the full
        // type-and-key of every object.
        Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = ((DeltaOORMap) collection.getDelta()).iterator();
        while (it.hasNext()) {
            CRDTTypeKeyPair key = it.next().getKey();
            // Keyed by pure ID alone, so two objects sharing a pure ID with different types leave
            // only the last one iterated.
            keys.put(key.getKey(), key);
        }
        return keys;
    }

    /* ------------------------------------------ Persistency ------------------------------------------ */

    private void loadFromPersistency() {
        Map<PersistentKeySpace, Map<String, PersistentCollection>> stored = persistency.readStorage();
        for (Map.Entry<PersistentKeySpace, Map<String, PersistentCollection>> keySpaceEntry : stored.entrySet()) {
            String keySpaceID = keySpaceEntry.getKey().getKeySpaceID();
            // Each keyspace has its own try block, so a failure is logged and loading moves on to
            // the next keyspace. Collections already loaded for the failed keyspace stay in
            // memory.
            try {
                metadata.loadKeySpaceFromPersistency(keySpaceEntry.getKey());
                // A keyspace that metadata rejects after loading, for example one it treats as
                // absent, gets no binding or data.
                if (!metadata.containsKeyspace(keySpaceID))
                    continue;
                NimbusKeySpace keySpace = getOrBindKeySpace(keySpaceID);
                for (PersistentCollection stored1 : keySpaceEntry.getValue().values()) {
                    if (stored1 == null)
                        continue;
                    NimbusCollectionMetadata collection = metadata.loadCollectionFromPersistency(stored1);
                    // Policies are registered even for tombstoned collections, so the policy
                    // lookups keep working for them.
                    localConfig.addCollection(keySpaceID, stored1.getCollectionID(), stored1.getReplicationReadPolicy(),
                            stored1.getReplicationUpWritePolicy(), stored1.getReplicationDeletePolicy());
                    if (collection.hasTombstone())
                        continue;
                    // A null creation config is passed because the collection is rebuilt from
                    // stored state, not created.
                    keySpace.addCollection(collection, null);
                    // CRDTs are loaded only when some were stored; the collection is added empty
                    // either way.
                    if (!stored1.getCRDTs().isEmpty())
                        keySpace.loadCRDTsFromPersistency(stored1.getCollectionID(), stored1.getCRDTs());
                }
                logger.info("Loaded keyspace {} from disk", keySpaceID);
            } catch (RuntimeException e) {
                logger.error("Could not load keyspace {} from disk: {}", keySpaceID, e.getMessage());
            }
        }
    }

    private void persistKeySpace(String keySpaceID, NimbusKeyspaceMetadata keySpace) {
        if (persistency == null)
            return;
        try {
            // Picks create or modify by whether the disk already has the keyspace, so this works
            // for new and existing keyspaces alike.
            if (persistency.hasKeySpace(keySpaceID))
                persistency.modifyKeySpaceMetadata(keySpaceID, keySpace);
            else
                persistency.createKeyspace(keySpaceID, keySpace);
        } catch (RuntimeException e) {
            logger.error("Could not write keyspace {} to disk: {}", keySpaceID, e.getMessage());
        }
    }

    private void persistCollection(String keySpaceID, String collectionID, NimbusCollectionMetadata collection, NimbusReplicationPoliciesTriplet policies) {
        if (persistency == null)
            return;
        try {
            // The keyspace entry is written first when missing, which happens when a collection
            // arrives by replication before its keyspace was persisted.
            if (!persistency.hasKeySpace(keySpaceID))
                persistKeySpace(keySpaceID, metadata.getKeySpace(keySpaceID));
            // Both createCollection and modifyCollection are called with the same metadata and
            // policies.
            persistency.createCollection(keySpaceID, collectionID, collection, policies);
            persistency.modifyCollection(keySpaceID, collectionID, collection, policies);
        } catch (RuntimeException e) {
            logger.error("Could not write collection {} to disk: {}", collectionID, e.getMessage());
        }
    }

    private void persistCreate(String keySpaceID, String collectionID, CRDTTypeKeyPair key, DeltaCausalCRDT crdt) {
        if (persistency == null)
            return;
        try {
            // Failures are logged and swallowed, as in the other persist helpers, so the in-memory
            // change stands even if the disk write fails.
            persistency.create(keySpaceID, collectionID, key, crdt);
        } catch (RuntimeException e) {
            logger.error("Could not write {} to disk: {}", key, e.getMessage());
        }
    }

    private void persistUpdate(String keySpaceID, String collectionID, CRDTTypeKeyPair key, DeltaCausalCRDT crdt) {
        if (persistency == null)
            return;
        try {
            // The CRDT given by the caller is written, which for updateCRDT is the second element
            // of the keyspace result.
            persistency.update(keySpaceID, collectionID, key, crdt);
        } catch (RuntimeException e) {
            logger.error("Could not write {} to disk: {}", key, e.getMessage());
        }
    }

    private void persistDelete(String keySpaceID, String collectionID, CRDTTypeKeyPair key) {
        if (persistency == null)
            return;
        try {
            // The key carries the type, which is why callers read the type before the in-memory
            // object is removed.
            persistency.delete(keySpaceID, collectionID, key);
        } catch (RuntimeException e) {
            logger.error("Could not delete {} from disk: {}", key, e.getMessage());
        }
    }
}
