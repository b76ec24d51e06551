/*
 * Keeps one replica's view of keyspaces and their collections as mergeable replicated state, where
 * removals are recorded as tombstones stamped with a replica ID rather than deleted from the map.
 * Local edits go through the add and remove methods, which look up the keyspace in the shared map
 * and hand the work to the keyspace or collection object. merge walks a remote replica's storage,
 * first reconciling each keyspace's tombstone and version vector and then each collection,
 * resolving object updates by the collection's merge policy. The nested serializer writes the
 * replica ID, the keyspace count and each keyspace in that order, and deserialize reads them back
 * in the same order.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.storage;

import com.datastax.oss.driver.shaded.guava.common.base.Objects;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.MetadataState;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.metadata.simple.utils.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMergePolicies;

public class NimbusMetadataStorage {

    private static final Logger logger = LogManager.getLogger(NimbusMetadataStorage.class);

    /**
     * Keyed by keyspace ID. Removed keyspaces stay here with a tombstone so their version vectors
     * can still take part in merges, so code reading this map directly also sees removed entries.
     */
    protected Map<String, NimbusKeyspaceMetadata> keyspacesCollections;
    /**
     * Identity of this replica: it stamps local removals and supplies the local timestamp in LWW
     * merges, and merge returns without effect when the other storage carries the same ID.
     */
    protected ReplicaID replicaID;

    public NimbusMetadataStorage(ReplicaID replicaID) {
        this.keyspacesCollections = new HashMap<>();
        this.replicaID = replicaID;
    }

    public ReplicaID getReplicaID() {
        return replicaID;
    }

    /**
     * Returns the live map rather than a copy, so a caller's edits change this storage and also
     * what the serializer writes.
     */
    public Map<String, NimbusKeyspaceMetadata> getKeyspacesCollections() {
        return keyspacesCollections;
    }

    /**
     * A keyspace whose entry exists but carries a tombstone counts as absent here.
     */
    public boolean containsKeyspace(String keyspace) {
        var keySpace = keyspacesCollections.get(keyspace);
        return keySpace != null && !keySpace.hasTombstone();
    }

    /**
     * The collection lookup runs only for a keyspace that exists and has no tombstone; otherwise
     * the result is false.
     */
    public boolean containsCollection(String keyspaceID, String collectionID) {
        var keySpace = keyspacesCollections.get(keyspaceID);
        if (keySpace != null && !keySpace.hasTombstone())
            return keySpace.containsCollection(collectionID);
        return false;
    }

    /**
     * An existing entry, tombstoned or not, is kept and passed to recreateKeySpace instead of
     * being replaced, so the same object is returned. The stamp comes from the replicaID argument,
     * not the field.
     */
    public NimbusKeyspaceMetadata addKeySpace(String keySpaceID, ReplicaID replicaID) {
        NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keySpaceID);
        if(keySpace == null) {
            keySpace = new NimbusKeyspaceMetadata(keySpaceID, replicaID);
            keyspacesCollections.put(keySpaceID, keySpace);
        }
        else {
            keySpace.recreateKeySpace(replicaID);
        }
        return keySpace;
    }

    /**
     * Used by merge when the remote side has a keyspace this replica has never seen. It builds a
     * new local object from the remote one instead of storing the remote instance.
     */
    private void addMergedKeySpace(String keySpaceID, NimbusKeyspaceMetadata otherKeySpace) {
        keyspacesCollections.put(keySpaceID, new NimbusKeyspaceMetadata(keySpaceID, otherKeySpace));
    }

    /**
     * Returns null only when the keyspace has no entry at all. A tombstoned keyspace still has an
     * entry, so the collection is created or recreated inside it. An existing collection keeps its
     * object and is recreated under the given replica ID.
     */
    public NimbusCollectionMetadata addCollection(String keySpaceID, String collectionID, Peer creator,
                            Set<Peer> allowedPeers, boolean isPublic, NimbusMergePolicies policy, ReplicaID replicaID)
    {
        NimbusKeyspaceMetadata collections = keyspacesCollections.get(keySpaceID);
        if (collections == null) return null;

        var collection = collections.getCollection(collectionID);
        if(collection == null) {
            collection = new NimbusCollectionMetadata(keySpaceID, collectionID, creator, allowedPeers, isPublic, policy, replicaID);
            collections.putCollection(collectionID, collection);
        }
        else {
            collection.recreateCollection(replicaID);
        }
        return collection;
    }

    /**
     * Unknown keyspace or collection IDs are ignored silently. The item is stamped with this
     * replica's ID.
     */
    public void addItemToCollection(String keySpaceID, String collectionID, String objectID) {
        NimbusKeyspaceMetadata collections = keyspacesCollections.get(keySpaceID);
        if(collections != null) {
            NimbusCollectionMetadata collection = collections.getMetadata(collectionID);
            if(collection != null)
                collection.addItem(getReplicaID(), objectID);
        }
    }

    /**
     * Marks the keyspace rather than deleting it, so containsKeyspace turns false while the entry
     * stays available for merging. Unknown IDs are ignored.
     */
    public void removeKeySpace(String keySpaceID) {
        NimbusKeyspaceMetadata keyspace = keyspacesCollections.get(keySpaceID);
        if(keyspace != null) {
            keyspace.setTombstone(replicaID);
        }
    }

    public void removeCollection(String keySpace, String collectionID) {
        NimbusKeyspaceMetadata collections = keyspacesCollections.get(keySpace);
        if(collections != null)
            collections.removeCollection(replicaID, collectionID);
    }

    /**
     * Hands the whole set of object IDs to the collection in one call, stamped with this replica's
     * ID. Unknown keyspaces or collections are ignored.
     */
    public void mergeRemovalsFromCollection(String keySpaceID, String collectionID, Set<String> objectIds) {
        NimbusKeyspaceMetadata collections = keyspacesCollections.get(keySpaceID);
        if(collections != null) {
            NimbusCollectionMetadata collection = collections.getMetadata(collectionID);
            if(collection != null)
                collection.mergeRemovalsFromCollection(replicaID, objectIds);
        }
    }

    public void removeItemFromCollection(String keySpaceID, String collectionID, String objectID) {
        NimbusKeyspaceMetadata collections = keyspacesCollections.get(keySpaceID);
        if(collections != null) {
            NimbusCollectionMetadata collection = collections.getMetadata(collectionID);
            if(collection != null)
                collection.removeItem(replicaID, objectID);
        }
    }

    /**
     * Returns true when any keyspace or collection changed, so the caller can decide whether to
     * propagate. Each step is written as call || changed, so the merge call always runs even after
     * an earlier change was recorded.
     */
    public boolean merge(NimbusMetadataStorage otherMeta) {
        ReplicaID otherID = otherMeta.getReplicaID();
        if(otherID.equals(getReplicaID())) {
            return false;
        }
        boolean changed = false;
        for(var entries : otherMeta.keyspacesCollections.entrySet()) {
            String keySpaceID = entries.getKey();
            NimbusKeyspaceMetadata otherKeySpace = entries.getValue();
            Map<String, NimbusCollectionMetadata> otherCollections = entries.getValue().getCollections();

            changed = mergeKeyspaces(otherKeySpace, otherID) || changed;
            // Read after mergeKeyspaces because that call may have just added this keyspace.
            // Fetching it earlier would give null for a keyspace that is new to this replica.
            NimbusKeyspaceMetadata localKeySpace = keyspacesCollections.get(keySpaceID);
            for(var otherCollection : otherCollections.values()) {
                changed = mergeCollection(localKeySpace, otherCollection, otherID) || changed;
            }
        }
        return changed;
    }

    private boolean mergeKeyspaces(NimbusKeyspaceMetadata otherKeySpace, ReplicaID otherID) {
        boolean changed = false;
        // A keyspace new to this replica counts as a change and skips tombstone reconciliation
        // entirely.
        if(!keyspacesCollections.containsKey(otherKeySpace.getKeySpaceID())) {
            addMergedKeySpace(otherKeySpace.getKeySpaceID(), otherKeySpace);
            changed = true;
            return changed;
        }
        NimbusKeyspaceMetadata localKeySpace = keyspacesCollections.get(otherKeySpace.getKeySpaceID());
        changed =  handleTombstoneMerge(localKeySpace, otherKeySpace, otherID);
        return changed;
    }

    private boolean mergeCollection(NimbusKeyspaceMetadata localKeySpace, NimbusCollectionMetadata otherCollection, ReplicaID otherID) {

        boolean changed = false;
        // A collection missing locally is inserted as the remote object, without the copy call
        // that the policy branches below use. No policy or version vector step runs for it.
        if (!localKeySpace.containsCollection(otherCollection.getCollectionID())) {
            localKeySpace.putCollection(otherCollection.getCollectionID(), otherCollection);
            changed = true;
            return changed;
        }

        var localCollection = localKeySpace.getMetadata(otherCollection.getCollectionID());
        // Tombstone state is reconciled before the policy step, so changed may already be true
        // even when neither policy branch below fires.
        changed = handleTombstoneMerge(localCollection, otherCollection, otherID);

        // Arrow cases do not fall through. Policies other than NO_CONFLICT and LWW get only the
        // tombstone merge and the object version vector update after the switch.
        switch (otherCollection.getPolicy()) {
            case NO_CONFLICT -> {
                // Keep the remote version side by side under a new, randomly suffixed ID
                logger.debug("Trying to merge collection with NO_CONFLICT policy");
                // A copy is added only for concurrent versions; a dominating remote version is
                // merged in place. The suffix may be negative, e.g. "notes_-42".
                VersionVector otherVV = otherCollection.getObjectsVersionVector();
                VersionVector localVV = localCollection.getObjectsVersionVector();
                if (localVV.isVVConcurrent(otherVV)) {
                    // A fresh Random per call means two replicas resolving the same conflict
                    // generally pick different suffixes for their copies.
                    var id = new Random().nextInt();
                    String newCollectionID = otherCollection.getCollectionID() + "_" + id;
                    var copy = otherCollection.copy(newCollectionID);
                    localKeySpace.putCollection(newCollectionID, copy);
                    changed = true;
                } else if (otherVV.isVVGreater(localVV)) {
                    localCollection.mergeCollection(otherCollection.copy(otherCollection.getCollectionID()));
                    changed = true;
                }
            }
            case LWW -> {
                logger.debug("Trying to merge collection with LWW policy");
                VersionVector otherVV = otherCollection.getObjectsVersionVector();
                VersionVector localVV = localCollection.getObjectsVersionVector();

                logger.debug(localVV.toString());
                logger.debug(otherVV.toString());

                if (localVV.isVVConcurrent(otherVV)) {
                    logger.debug("Concurrent updates - resorting to bigger timestmap");
                    // The tie between concurrent versions is broken by building a Timestamp for
                    // each side from that side's own entry in its version vector. If the remote
                    // one is not bigger, the local contents stay.
                    Timestamp otherTs = new Timestamp(otherID, otherVV.getEntry(otherID));
                    Timestamp localTS = new Timestamp(replicaID, localVV.getEntry(replicaID));
                    if (otherTs.isBigger(localTS)) {
                        logger.debug("Other TS is bigger - replacing");
                        localCollection.mergeCollection(otherCollection.copy(otherCollection.getCollectionID()));
                        changed = true;
                    }
                }
                // This is checked independently of the concurrent branch above, so a dominating
                // remote vector always triggers a merge of a fresh copy.
                if (otherVV.isVVGreater(localVV)) {
                    logger.debug("Other VV dominates our vv");
                    changed = true;
                    localCollection.mergeCollection(otherCollection.copy(otherCollection.getCollectionID()));
                }
            }
            default -> {
            }
        }
        // Folding the remote object vector in after resolution means a later merge with the same
        // remote state finds the local vector already covering it, so the copy or replacement is
        // not repeated.
        localCollection.getObjectsVersionVector().updateVV(otherCollection.getObjectsVersionVector());
        // Writes the merged object back under its own ID. In the NO_CONFLICT concurrent case, the
        // copy added under the suffixed ID is a separate entry and is not touched here.
        localKeySpace.replaceCollection(localCollection.getCollectionID(), localCollection);
        return changed;
    }

    /**
     * Shared by keyspaces and collections through MetadataState. Both tests run against the
     * version vectors before they are merged at the end; after updateVV the contains and dominance
     * checks could no longer tell new remote state from state already seen.
     */
    private boolean handleTombstoneMerge(MetadataState localMetadata, MetadataState otherMetadata, ReplicaID otherID) {
        boolean changed = false;

        if(otherMetadata.hasTombstone()) {
            // The later of the two tombstones wins. It is applied only if the local vector does
            // not already contain that timestamp, so a removal already known locally is not
            // counted as a change again.
            Timestamp maxTimestamp = Timestamp.max(localMetadata.getTombstone(), otherMetadata.getTombstone());
            if(!localMetadata.getVersionVector().contains(maxTimestamp)) {
                changed = true;
                localMetadata.setTombstone(maxTimestamp);
            }
        }
        else if(localMetadata.hasTombstone()) {
            VersionVector localVV = localMetadata.getVersionVector();
            VersionVector otherVV = otherMetadata.getVersionVector();
            if(otherVV.isVVGreater(localVV)) {
                changed = true;
                localMetadata.clearTombstone();
            }
        }

        localMetadata.getVersionVector().updateVV(otherMetadata.getVersionVector());
        return changed;
    }

    /**
     * On an IOException the stack trace is printed and the bytes written up to that point are
     * still returned. getBytes copies from readerIndex without moving it.
     */
    public byte[] serializeMetadata() {
        var buf = Unpooled.buffer();
        try {
            NimbusMetadataStorage.serializer.serialize(this, buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] metadataByte = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), metadataByte);
        return metadataByte;
    }

    public static ISerializer<NimbusMetadataStorage> serializer = new ISerializer<>() {
        public void serialize(NimbusMetadataStorage met, ByteBuf out) throws IOException {
            ReplicaID.serializer.serialize(met.replicaID, out);
            // The count comes before the keyspaces so deserialize knows how many to read. For
            // example, two keyspaces give the replica ID, the int 2, then two keyspace encodings.
            out.writeInt(met.keyspacesCollections.size());
            for(var keySpace : met.keyspacesCollections.values()) {
                NimbusKeyspaceMetadata.serializer.serialize(keySpace, out);
            }
        }
        public NimbusMetadataStorage deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            var replicaID = ReplicaID.serializer.deserialize(in);
            var met = new NimbusMetadataStorage(replicaID);
            int sizeKeyspaces = in.readInt();
            for(int i = 0; i < sizeKeyspaces; i++) {
                var keySpace = NimbusKeyspaceMetadata.serializer.deserialize(in);
                // Entries are keyed by the ID stored inside each keyspace, so if an ID repeats in
                // the stream only the last keyspace with it is kept.
                met.keyspacesCollections.put(keySpace.getKeySpaceID(), keySpace);
            }
            return met;
        }
    };

    public String toString() {
        // Every part is joined with a single space, so output looks like "\n KeyspaceID: ks1 \n
        // State VV: ...", with the line breaks coming from the parts themselves. Tombstones are
        // not printed.
        var appender = new StringJoiner(" ");
        for (var entries : keyspacesCollections.entrySet()) {
            String keySpaceID = entries.getKey();
            NimbusKeyspaceMetadata keySpaceMetadata = entries.getValue();

            appender.add("\n KeyspaceID:");
            appender.add(keySpaceID);
            appender.add("\n State VV:");
            appender.add(keySpaceMetadata.getVersionVector().toString());

            Map<String, NimbusCollectionMetadata> collections = keySpaceMetadata.getCollections();

            for (var collection : collections.values()) {
                appender.add("\n Collection ID:");
                appender.add(collection.getCollectionID());
                appender.add("{\n Creator:");
                appender.add(collection.getCreator().toString());
                appender.add("\n Policy:");
                appender.add(collection.getPolicy().toString());
                appender.add("\n State VV:");
                appender.add(collection.getVersionVector().toString());
                appender.add("\n Items VV:");
                appender.add(collection.getObjectsVersionVector().toString());
                appender.add("\n Items {");
                for (String key : collection.getObjectIDs()) {
                    appender.add(key);
                }
                appender.add("} \n}");
            }
        }
        return appender.toString();
    }

    @Override
    public int hashCode() {
        // Summing a value per keyspace and per collection makes the result independent of HashMap
        // iteration order, and overflow simply wraps. Keyspace IDs, collection IDs and creators
        // are lowercased first, so names differing only in case hash alike. Tombstones and
        // keyspace version vectors do not contribute.
        int hashCode = 0;
        for (var entries : keyspacesCollections.entrySet()) {
            String keySpaceID = entries.getKey();
            hashCode += keySpaceID.toLowerCase().hashCode();

            Map<String, NimbusCollectionMetadata> otherCollections = entries.getValue().getCollections();

            for (var collection : otherCollections.values()) {
                hashCode += Objects.hashCode(
                        collection.getCreator().toString().toLowerCase(),
                        collection.getPolicy().toString(),
                        collection.getCollectionID().toLowerCase(),
                        collection.getVersionVector(),
                        collection.getObjectsVersionVector(),
                        collection.getObjectIDs().hashCode());
            }
        }
        return hashCode;
    }
}
