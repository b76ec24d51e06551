/*
 * Holds one keyspace: its metadata lists which collections exist, and a local map holds the
 * in-memory collection objects, which are built lazily from that metadata the first time a
 * collection is touched. Most collection and CRDT operations check the metadata for the collection
 * ID, get or create the local collection through getOrCreateNimbusCollection, then delegate to
 * that collection. The replication path (addReplicatedCollection) instead builds the collection
 * from metadata passed in by the caller and does not consult the keyspace metadata. Reads return
 * NimbusDelta objects that pair the result of copy() on a collection's state with its tags.
 */
package pt.unl.fct.di.novasys.nimbus.storage.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.nimbus.utils.annotations.PreAuthorized;
import pt.unl.fct.di.novasys.nimbus.utils.annotations.RequiresAuthorization;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CRDTAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CRDTNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.UnauthorizedException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.NimbusPair;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDataChanges;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class NimbusKeySpace {

    private static final Logger logger = LogManager.getLogger(NimbusKeySpace.class);

    /**
     * Keyspace metadata; its containsCollection check is what decides whether a collection ID is
     * valid, regardless of what is held in storage.
     */
    private NimbusKeyspaceMetadata metadata;
    /**
     * Collections held in memory, keyed by collection ID; a collection can appear in metadata
     * without yet being present here.
     */
    private NimbusKeyspaceLocalData storage;

    public NimbusKeySpace(NimbusKeyspaceMetadata metadata) {
        this.metadata = metadata;
        this.storage = new NimbusKeyspaceLocalData();
    }

    // --------------------------
    // Metadata Getters
    // --------------------------

    public String getKeySpaceID() {
        return this.metadata.getKeySpaceID();
    }

    protected ReplicaID getOwner() {
        return this.metadata.getOwner();
    }

    protected Collection<SerializableType> getAuthorized() {
        return this.metadata.getAuthorized();
    }

    protected NimbusAccessPolicies getAccessPolicy() {
        return this.metadata.getAccessPolicy();
    }

    protected NimbusReplicationAccessPolicies getReplicationPolicy() {
        return this.metadata.getReplicationPolicy();
    }


    // --------------------------
    // Collection Reconciliation
    // --------------------------

    public boolean hasUnseenState(String collectionID, VersionVector versionVector) throws CollectionNotFoundException {

        if (!metadata.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        NimbusCollection collection = getOrCreateNimbusCollection(collectionID);

        return collection.hasUnseenState(versionVector);
    }


    // --------------------------
    // Collections Interface
    // --------------------------

    @PreAuthorized
    public NimbusCollection addCollection(NimbusCollectionMetadata metadata, NimbusCollectionCreationConfig config) throws CollectionAlreadyExistsException {
        NimbusCollection collection = new NimbusCollection(metadata);
        storage.addCollection(metadata.getCollectionID(), collection);
        return collection;
    }

    /**
     * Reuses a local collection with the same ID or creates one from the given metadata, then
     * merges the delta into it. Only the data changes are returned; the delta half of the merge
     * result is dropped.
     */
    public NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT> addReplicatedCollection(NimbusCollectionMetadata metadata, NimbusDelta delta, boolean optimizedMerge) throws CollectionAlreadyExistsException {

        NimbusCollection collection = getOrCreateNimbusCollection(metadata);

        NimbusPair<NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT>, NimbusDelta> changes;
        if (optimizedMerge) {
            changes = collection.mergeOptimizedCollection(delta);
        } else {
            changes = collection.mergeCollection(delta);
        }

        return changes.getKey();
    }

    /**
     * Returns null when the collection is listed in metadata but was never built locally, because
     * the removal is done on the local map only. The metadata still lists the ID afterwards.
     */
    @PreAuthorized
    public NimbusCollection removeCollection(String collectionID) throws CollectionNotFoundException {
        if (!metadata.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        NimbusCollection collection = storage.removeCollection(collectionID);
        return collection;
    }

    public NimbusDelta getCollection(String collectionID) throws CollectionNotFoundException {

        if (!metadata.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        NimbusCollection collection = getOrCreateNimbusCollection(collectionID);
        NimbusDelta delta = new NimbusDelta(collection.getCollection().copy(), collection.getTags());

        return delta;
    }

    /**
     * Covers only collections already held in memory, not every collection listed in metadata; the
     * result is an empty map when none have been built yet.
     */
    public Map<String, NimbusDelta> getCollections() {

        Map<String, NimbusDelta> collections = new HashMap<>();
        for (Map.Entry<String, NimbusCollection> pair : storage.getCollections().entrySet()) {
            String collectionID = pair.getKey();
            NimbusCollection collection = pair.getValue();
            NimbusDelta delta = new NimbusDelta(collection.getCollection().copy(), collection.getTags());

            collections.put(collectionID, delta);
        }

        return collections;
    }

    /**
     * The exception is thrown here without a throws clause, unlike the other methods; the
     * collection is built from metadata if needed before its expired CRDTs are evicted.
     */
    public List<String> evictExpiredCRDTs(String collectionID) {

        // check if collection still exists
        if (!metadata.containsCollection(collectionID)) {
            throw new pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException(collectionID);
        }

        // get collection
        NimbusCollection collection = getOrCreateNimbusCollection(collectionID);

        // evict expired CRDTs
        return collection.evictExpiredCRDTs();
    }
    // --------------------------
    // CRDT Interface
    // --------------------------

    @RequiresAuthorization
    public NimbusPair<NimbusID, NimbusCRDT> createCRDT(String collectionID, ReplicatedStructuresOperations.ReplicatedDataTypes dataType, Serializable initialValue, String pureID) throws CollectionNotFoundException, CRDTAlreadyExistsException, UnauthorizedException {

        if (!metadata.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        CRDTsTypes crdtType = CRDTsTypes.toCausalCRDTType(CRDTsTypes.FLAVOR.DELTA, dataType);
        CRDTTypeKeyPair key = new CRDTTypeKeyPair(pureID, crdtType);

        NimbusCollection collection = getOrCreateNimbusCollection(collectionID);

        // Failures such as an existing CRDT under this key come from the collection's addCRDT; no
        // NimbusID is built if it throws.
        NimbusCRDT nimbusCRDT = collection.addCRDT(key, dataType, initialValue);

        NimbusID nimbusID = new NimbusID(getKeySpaceID(), collectionID, CRDTsTypes.FLAVOR.DELTA, dataType, pureID);

        return new NimbusPair<>(nimbusID, nimbusCRDT);
    }

    @RequiresAuthorization
    public NimbusPair<NimbusCRDT, DeltaCausalCRDT> updateCRDT(String collectionID, String pureID, ReplicatedStructuresOperations opType, Object value) throws CollectionNotFoundException, CRDTNotFoundException, UnauthorizedException {

        if (!metadata.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        NimbusCollection collection = getOrCreateNimbusCollection(collectionID);

        NimbusPair<NimbusCRDT, DeltaCausalCRDT> nimbusCRDT = collection.updateCRDT(pureID, opType, value);

        return nimbusCRDT;
    }

    @RequiresAuthorization
    public NimbusCRDT deleteCRDT(String collectionID, String pureID) throws CollectionNotFoundException, CRDTNotFoundException, UnauthorizedException {

        if (!metadata.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        NimbusCollection collection = getOrCreateNimbusCollection(collectionID);

        NimbusCRDT nimbusCRDT = collection.removeCRDT(pureID);

        return nimbusCRDT;
    }

    public NimbusCRDT getCRDT(String collectionID, String pureID) throws CollectionNotFoundException, CRDTNotFoundException {

        if (!metadata.containsCollection(collectionID)) {
            throw new CollectionNotFoundException(collectionID);
        }

        NimbusCollection collection = getOrCreateNimbusCollection(collectionID);
        return collection.getCRDT(pureID);
    }




    // --------------------------
    // Replication Interface
    // --------------------------

    public NimbusPair<NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT>, NimbusDelta> mergeCollection(String collectionID, NimbusDelta delta, boolean optimizedMerge) throws CollectionNotFoundException, CRDTNotValidException {

        if (!metadata.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        NimbusCollection collection = getOrCreateNimbusCollection(collectionID);

        NimbusPair<NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT>, NimbusDelta> merge;

        // optimizedMerge only selects which merge method of the collection is used; the existence
        // check and the collection lookup are the same on either path.
        if (optimizedMerge) {
            merge = collection.mergeOptimizedCollection(delta);
        } else {
            merge = collection.mergeCollection(delta);
        }

        return merge;

    }

    public void loadCRDTsFromPersistency(String collectionID, Map<CRDTTypeKeyPair, DeltaCausalCRDT> crdts) throws CollectionNotFoundException, CRDTAlreadyExistsException {
        if (!metadata.containsCollection(collectionID))
            throw new CollectionNotFoundException(collectionID);

        // Builds the collection from metadata if it is not yet held locally.
        getOrCreateNimbusCollection(collectionID).loadCRDTsFromPersistency(crdts);
    }

    /**
     * Picks only among collections held in memory, so a keyspace whose collections exist only in
     * metadata returns null.
     */
    public NimbusCollection getRandomCollection() {

        if (storage.getCollections().isEmpty())
            return null;

        return NimbusUtils.random(storage.getCollections().values());
    }



    // --------------------------
    // Private Methods
    // --------------------------

    private NimbusCollection getOrCreateNimbusCollection(String collectionID) {
        NimbusCollection collection = storage.getCollection(collectionID);
        if (collection != null)
            return collection;

        NimbusCollectionMetadata collectionMetadata = metadata.getCollection(collectionID);

        collection = new NimbusCollection(collectionMetadata);

        storage.addCollection(collectionMetadata.getCollectionID(), collection);

        return collection;
    }

    /**
     * Variant for callers that already hold collection metadata; the keyspace metadata is not
     * read, so a collection can be created locally even if that metadata does not list it.
     */
    private NimbusCollection getOrCreateNimbusCollection(NimbusCollectionMetadata collectionMetadata) {

        NimbusCollection collection = storage.getCollection(collectionMetadata.getCollectionID());
        if (collection != null)
            return collection;

        collection = new NimbusCollection(collectionMetadata);
        storage.addCollection(collectionMetadata.getCollectionID(), collection);
        return collection;
    }
}
