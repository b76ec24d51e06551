/*
 * Keeps one collection's metadata and its replicated local state, and offers create, read, update,
 * remove, merge and expiry on the objects inside it. Local calls first turn a pure ID (the key
 * string of a CRDTTypeKeyPair) into the full key through the index in NimbusCollectionLocalData,
 * then act on the DeltaOORMap. Remote deltas go through innerMergeCollection, which sorts each
 * changed entry into a creation, delete or update and updates the index and tags to match. Storage
 * tags from the metadata cap the entry count and drive TTL eviction. Query tags hide objects from
 * reads by distance and staleness.
 */
package pt.unl.fct.di.novasys.nimbus.storage.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.nimbus.utils.annotations.RequiresAuthorization;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.crdts.ExecuteGenericCRDTsHelper;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CRDTAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CRDTNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.UnauthorizedException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataMergePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.CRDTTags;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.NimbusPair;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDataChanges;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class NimbusCollection {
    private static final Logger logger = LogManager.getLogger(NimbusCollection.class);

    private NimbusCollectionMetadata metadata;
    private NimbusCollectionLocalData data;

    /**
     * Taken from the metadata in the constructor; validStorageFilters and evictExpiredCRDTs read
     * storageTags, validQueryFilters reads queryTags.
     */
    private Map<NimbusMetadataTags, String> storageTags;
    private Map<NimbusMetadataTags, String> queryTags;

    protected NimbusCollection(NimbusCollectionMetadata metadata) {
        this.metadata = metadata;
        // The metadata tags decide which per-object tags (TIMED, LOCATION)
        // NimbusCollectionLocalData creates for each new object.
        this.data = new NimbusCollectionLocalData(metadata.getMyself(), metadata.getTags());
        this.storageTags = metadata.getStorageTags();
        this.queryTags = metadata.getQueryTags();
    }

    protected String getKeySpaceID() {
        return this.metadata.getKeySpaceID();
    }

    public String getCollectionID() {
        return this.metadata.getCollectionID();
    }

    protected ReplicaID getOwner() {
        return this.metadata.getOwner();
    }

    protected Collection<SerializableType> getAuthorized() {
        return this.metadata.getAuthorized();
    }

    protected NimbusMetadataMergePolicies getMergePolicy() {
        return this.metadata.getMergePolicy();
    }

    protected NimbusAccessPolicies getAccessPolicy() {
        return this.metadata.getAccessPolicy();
    }

    protected NimbusReplicationAccessPolicies getReplicationPolicy() {
        return this.metadata.getReplicationPolicy();
    }

    protected NimbusCollectionMetadata getMetadata() {
        return metadata;
    }

    /**
     * The second element is the live tag map, so callers see tag changes made after this call.
     */
    public NimbusPair<Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>>, Map<String, CRDTTags>> iterator() {
        return new NimbusPair<>(data.getCollection().iterator(), data.getCRDTTags());
    }

    protected int getSize() {
        return data.getCollection().size();
    }

    /**
     * Only the authorized collection is checked; the owner is not given access here unless it is
     * also listed there.
     */
    protected boolean hasPermissions(ReplicaID peer) {
        return metadata.getAuthorized().contains(peer);
    }

    /**
     * True when the map's causal context holds dots missing from the given version vector, i.e.
     * the other side is behind this replica.
     */
    protected boolean hasUnseenState(VersionVector versionVector) {
        return data.getCollection().getCausalContext().hasUnseenDots(versionVector);
    }

    @RequiresAuthorization
    protected void addAuthorization(ReplicaID peer) {
        metadata.addAuthorization(peer);
    }

    @RequiresAuthorization
    protected boolean revokeAuthorization(ReplicaID peer) {
        return metadata.revokeAuthorization(peer);
    }

    protected DeltaOORMap getCollection() {
        return data.getCollection();
    }

    /**
     * A key-set view of the live index, so later adds and removes show up in it.
     */
    protected Set<String> getPureIDs() {
        return data.getPureIDs().keySet();
    }

    protected Map<String, CRDTTags> getTags() {
        return data.getCRDTTags();
    }

    /**
     * Objects filtered out by the query tags throw the same exception as absent ones, so callers
     * cannot tell the two apart.
     */
    protected NimbusCRDT getCRDT(String pureID) throws CRDTNotFoundException {
        CRDTTypeKeyPair crdtID = data.getPureID(pureID);
        if (crdtID == null) throw new CRDTNotFoundException(pureID);

        DeltaCausalCRDT crdt = data.getCollection().get(crdtID);
        CRDTTags tags = data.getCRDTTag(pureID);

        if (!validQueryFilters(tags)) throw new CRDTNotFoundException(pureID);
        return new NimbusCRDT(crdt, tags);
    }

    @RequiresAuthorization
    protected NimbusCRDT addCRDT(CRDTTypeKeyPair crdtID, ReplicatedStructuresOperations.ReplicatedDataTypes dataType,
                            Serializable initialValue)
            throws CRDTAlreadyExistsException, UnauthorizedException
    {
        DeltaOORMap collection = data.getCollection();

        // The duplicate check asks the metadata, not the local index, so an ID the metadata still
        // knows blocks re-creation.
        if (metadata.containsObject(crdtID.getKey()))
            throw new CRDTAlreadyExistsException(crdtID.toString());
        // Fails when MAX_ENTRIES is set and the map is already full.
        if (!validStorageFilters())
            throw new UnauthorizedException(crdtID.toString());

        DeltaCausalCRDT crdt = null;
        // With no initial value the map's one-argument put creates the object.
        if (initialValue == null) {
            crdt = collection.put(crdtID);
        } else {
            crdt = collection.put(crdtID, initialValue);
        }

        // The index and tag entries must be added alongside the map entry, or getCRDT and
        // removeCRDT would not find the new object.
        data.putPureID(crdtID.getKey(), crdtID);
        // May be null when the collection has no TIMED or LOCATION tag.
        CRDTTags tag = data.putCRDTTag(crdtID.getKey());

        return new NimbusCRDT(crdt, tag);
    }

    @RequiresAuthorization
    public NimbusPair<NimbusCRDT, DeltaCausalCRDT> updateCRDT(String pureID, ReplicatedStructuresOperations opType,
                                               Object value)
            throws CRDTNotFoundException, UnauthorizedException
    {
        // Going through getCRDT means the query filters apply, so an object hidden by them cannot
        // be updated either.
        NimbusCRDT nimbusCRDT = getCRDT(pureID);
        // The helper applies the operation to the stored CRDT and returns the resulting delta.
        DeltaCausalCRDT delta =
                (DeltaCausalCRDT) ExecuteGenericCRDTsHelper.executeUpsert(nimbusCRDT.getCRDT(), opType, value);
        // Tags are refreshed after the operation so the timestamp and position describe this
        // update.
        if (nimbusCRDT.getTags() != null)
            updateCRDTTags(nimbusCRDT.getTags());

        // First element carries the delta for replication, second the stored CRDT after the
        // update.
        return new NimbusPair<>(new NimbusCRDT(delta, nimbusCRDT.getTags()), nimbusCRDT.getCRDT());
    }

    @RequiresAuthorization
    protected NimbusCRDT removeCRDT(String pureID) throws CRDTNotFoundException, UnauthorizedException {
        // The ID must be known both to the metadata and to the local index; either miss reports
        // not found.
        if (!metadata.containsObject(pureID))
            throw new CRDTNotFoundException(pureID);

        CRDTTypeKeyPair crdtID = data.removePureID(pureID);

        if (crdtID == null) throw new CRDTNotFoundException(pureID);

        // Tags may be null when the collection keeps no per-object tags.
        CRDTTags tags = data.removeCRDTTag(pureID);
        DeltaCausalCRDT crdt = this.data.getCollection().remove(crdtID);

        return new NimbusCRDT(crdt, tags);
    }

    /**
     * Rebuilds the index for every entry of the map returned by putAll and registers each key with
     * the metadata; tags are generated anew by putCRDTTag, not restored from storage.
     */
    protected void loadCRDTsFromPersistency(Map<CRDTTypeKeyPair, DeltaCausalCRDT> crdts) {
        DeltaOORMap map = (DeltaOORMap) data.getCollection().putAll(crdts);

        for (Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = map.iterator(); it.hasNext(); ) {
            Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair = it.next();

            CRDTTypeKeyPair crdtID = pair.getKey();

            data.putPureID(crdtID.getKey(), crdtID);
            data.putCRDTTag(crdtID.getKey());

            metadata.mergeObject(crdtID.getKey(), false);
        }
    }

    protected NimbusPair<NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT>, NimbusDelta> mergeOptimizedCollection(NimbusDelta delta)
            throws CRDTNotValidException
    {
        // The map first reduces the incoming delta to what this replica has not seen yet.
        DeltaCausalCRDT minimalCollectionDelta = data.getCollection().generateMinimumDelta((DeltaCausalBasedCRDT) delta.getDelta());

        // The returned pair carries this trimmed delta with the sender's tags, so a caller
        // forwarding it sends less than it received.
        NimbusDelta optimizedDelta = new NimbusDelta(minimalCollectionDelta, delta.getDeltaTags());

        return innerMergeCollection(optimizedDelta);
    }

    protected NimbusPair<NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT>, NimbusDelta> mergeCollection(NimbusDelta delta)
            throws CRDTNotValidException
    {
        return innerMergeCollection(delta);
    }

    /**
     * Merges the delta and then walks only the entries the merge changed. Unindexed and live
     * becomes a creation, indexed with a tombstone becomes a delete, and indexed and live becomes
     * an update with a tag merge. An unindexed entry with a tombstone matches no branch and is
     * ignored.
     */
    private NimbusPair<NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT>, NimbusDelta> innerMergeCollection(NimbusDelta delta)
            throws CRDTNotValidException
    {
        Map<CRDTTypeKeyPair, DeltaCausalCRDT> changed = data.getCollection().mergeWithChanges((DeltaBasedCRDT) delta.getDelta());
        // The live index, so the put and remove calls below change it directly.
        Map<String, CRDTTypeKeyPair> pureIDs = data.getPureIDs();

        NimbusDataChanges<CRDTTypeKeyPair, DeltaCausalCRDT> changes = new NimbusDataChanges<>();

        for (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair : changed.entrySet()) {
            CRDTTypeKeyPair crdtKey = pair.getKey();
            String pureID = crdtKey.getKey();
            DeltaCausalCRDT crdt = pair.getValue();

            // Null when the sender keeps no tag for this object; putCRDTTag and mergeTag both
            // ignore a null tag.
            CRDTTags tag = delta.getDeltaTags().get(pureID);
            if (!pureIDs.containsKey(pureID) && !crdt.hasTombstone()) {
                changes.addCreation(crdtKey, crdt);
                pureIDs.put(pureID, crdtKey);
                data.putCRDTTag(pureID, tag);
            }
            else if (pureIDs.containsKey(pureID) && crdt.hasTombstone()) {
                changes.addDelete(crdtKey);
                pureIDs.remove(pureID);
                data.removeCRDTTag(pureID);
            }
            else if (pureIDs.containsKey(pureID) && !crdt.hasTombstone()) {
                changes.addUpdate(crdtKey, crdt);
                data.mergeTag(pureID, tag);
            }
        }

        return new NimbusPair<>(changes, delta);
    }

    /**
     * Returns the pure IDs removed, or an empty list when EXPIRE_ENTRIES is not set.
     */
    public List<String> evictExpiredCRDTs() {
        String expireTag = storageTags.get(NimbusMetadataTags.EXPIRE_ENTRIES);
        List<String> evictedObjects = new LinkedList<>();

        if (expireTag == null) return evictedObjects;

        int ttl = Integer.parseInt(expireTag);

        // Only objects with a tag entry are checked, so objects without tags are never evicted.
        Iterator<Map.Entry<String, CRDTTags>> it = data.getCRDTTags().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CRDTTags> pair = it.next();
            String pureID = pair.getKey();
            CRDTTags tag = pair.getValue();

            if (NimbusUtils.hasExpired(tag.getModificationTimestamp(), ttl)) {
                CRDTTypeKeyPair crdtKey = data.removePureID(pureID);
                data.getCollection().remove(crdtKey);

                evictedObjects.add(pureID);
                // Removing through the iterator drops the tag entry without breaking the loop; the
                // index and map entries are removed just above.
                it.remove();
            }
        }

        return evictedObjects;
    }

    /**
     * Refreshes only the fields the tag already holds, so no new field is added here.
     */
    private void updateCRDTTags(CRDTTags tags) {
        if (tags.hasLastPosition())
            tags.updateLastPosition();
        if (tags.hasModificationTimestamp())
            tags.updateModificationTimestamp();
    }

    /**
     * Both filters must pass when set: SPATIAL_ENTRIES gives a radius around this node's location
     * and STALE_ENTRIES a TTL on the modification timestamp.
     */
    private boolean validQueryFilters(CRDTTags tags) {
        String spatialTag = queryTags.get(NimbusMetadataTags.SPATIAL_ENTRIES);
        if (spatialTag != null) {
            double radius = Double.parseDouble(spatialTag);
            if (!NimbusUtils.isWithinRadiusApprox(tags.getLastPosition(), NimbusUtils.getLocation(), radius))
                return false;
        }

        String expireTag = queryTags.get(NimbusMetadataTags.STALE_ENTRIES);
        if (expireTag != null) {
            int ttl = Integer.parseInt(expireTag);

            if (NimbusUtils.hasExpired(tags.getModificationTimestamp(), ttl))
                return false;
        }

        return true;
    }

    /**
     * With MAX_ENTRIES "10", a size of 9 gives 10 <= 10 and is allowed, while a size of 10 gives
     * 11 > 10 and is rejected.
     */
    private boolean validStorageFilters() {
        String maxEntries = storageTags.get(NimbusMetadataTags.MAX_ENTRIES);

        if (maxEntries != null)
            return getSize() + 1 <= Integer.parseInt(maxEntries); // + 1 to account for the new entry being added

        return true;
    }
}
