/*
 * Holds the metadata of one key space: the owner, authorization, replica, policy, tombstone and
 * version-vector state inherited from GenericMetadataState, plus a map of per-collection metadata
 * keyed by collection ID. Collection operations look up that map, treat an entry as live only when
 * it has no tombstone, and hand the change to the NimbusCollectionMetadata object itself.
 * Tombstoning the key space empties the map, and recreateKeySpace only succeeds on a tombstoned
 * key space. Persistence, network serialization and hashing cover only the key space ID and the
 * inherited state, so rebuilt instances start with an empty map that putCollection or
 * addCollectionFromPersistency must fill.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.storage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.annotations.PreAuthorized;
import pt.unl.fct.di.novasys.nimbus.utils.annotations.RequiresAuthorization;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.UnauthorizedException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.HashUtils;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataSet;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentCollection;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentKeySpace;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceCreationConfig;

public class NimbusKeyspaceMetadata extends GenericMetadataState {

    private static final Logger logger = LogManager.getLogger(NimbusKeyspaceMetadata.class);

    private String keySpaceID;

    /**
     * Entries stay in the map after removeCollection, marked by a tombstone, so a key being
     * present does not mean the collection is live; containsCollection checks both.
     */
    private Map<String, NimbusCollectionMetadata> collections; // <Collection, Metadata>

    public NimbusKeyspaceMetadata(String keySpaceID, ReplicaID myself, NimbusKeySpaceCreationConfig config) {
        super(myself, config.getOwner(), config.getAccessPolicy(), config.getReplicationPolicy());
        this.keySpaceID = keySpaceID;
        this.collections = new HashMap<>();
        // Only this constructor advances the local clock, so creation counts as an event; the
        // others restore an existing version vector unchanged.
        incClock(myself);
    }

    protected NimbusKeyspaceMetadata(String keySpaceID,
                                     ReplicaID myself,
                                     ReplicaID owner,
                                     MetadataSet authorized,
                                     MetadataSet replicas,
                                     NimbusAccessPolicies accessPolicy,
                                     NimbusReplicationAccessPolicies replicationPolicy,
                                     Timestamp tombstone,
                                     VersionVector vv) {
        super(myself, owner, authorized, replicas, accessPolicy, replicationPolicy, tombstone, vv);
        this.keySpaceID = keySpaceID;
        this.collections = new HashMap<>();
    }

    protected NimbusKeyspaceMetadata(ReplicaID myself, PersistentKeySpace persistentKeySpace) {
        super(myself, persistentKeySpace.getOwner(),
                persistentKeySpace.getAuthorized(),
                persistentKeySpace.getReplicas(),
                persistentKeySpace.getAccessPolicy(),
                persistentKeySpace.getReplicationPolicy(),
                persistentKeySpace.getTombstone(),
                persistentKeySpace.getVersionVector());
        this.keySpaceID = persistentKeySpace.getKeySpaceID();
        this.collections = new HashMap<>();
    }

    protected NimbusKeyspaceMetadata(ReplicaID myself, NimbusKeyspaceMetadata state) {
        super(myself, state.owner, state.authorized, state.replicas, state.accessPolicy, state.replicationPolicy, state.tombstone, state.vv);
        this.keySpaceID = state.getKeySpaceID();
        this.collections = new HashMap<>();
    }

    /**
     * Uses the given map as is, without copying it; copy() passes a map whose collections it has
     * already copied one by one.
     */
    private NimbusKeyspaceMetadata(String keySpaceID, Map<String, NimbusCollectionMetadata> collections, GenericMetadataState state) {
        super(state.myself, state.owner, state.authorized, state.replicas, state.accessPolicy, state.replicationPolicy, state.tombstone, state.vv);
        this.keySpaceID = keySpaceID;
        this.collections = collections;
    }

    @Override
    public ReplicaID getOwner() {
        return owner;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public Map<String, NimbusCollectionMetadata> getCollections() {
        return collections;
    }

    @Override
    public NimbusKeyspaceMetadata copy() {
        GenericMetadataState generic = super.copy();
        // Each collection is copied as well, so later changes to collections in the copy do not
        // reach the original's collection objects.
        Map<String, NimbusCollectionMetadata> collections = new HashMap<>(this.collections.size());
        for (Map.Entry<String, NimbusCollectionMetadata> entry : this.collections.entrySet()) {
            collections.put(entry.getKey(), entry.getValue().copy());
        }
        return new NimbusKeyspaceMetadata(this.keySpaceID, collections, generic);
    }

    public boolean containsCollection(String collectionID) {
        NimbusCollectionMetadata collection = collections.get(collectionID);
        // Returns false both for an unknown ID and for a tombstoned collection.
        return collection != null && !collection.hasTombstone();
    }

    public boolean isReplicating(String collectionID) {
        if (!containsCollection(collectionID)) return false;
        return collections.get(collectionID).isReplicating();
    }

    @RequiresAuthorization
    public NimbusCollectionMetadata getAuthorizedCollection(String collectionID) {
        // The permission check runs before the lookup; unlike containsCollection, the result can
        // be null or a tombstoned collection.
        if (!hasPermissionToAccess()) throw new UnauthorizedException(myself);

        return collections.get(collectionID);
    }

    public NimbusCollectionMetadata getCollection(String collectionID) {
        return collections.get(collectionID);
    }

    public NimbusKeyspaceMetadata recreateKeySpace(ReplicaID owner,
                                         NimbusAccessPolicies accessPolicy,
                                         NimbusReplicationAccessPolicies replicationPolicy) {
        // A key space that is still live cannot be recreated, and null signals this to the caller.
        if (!hasTombstone()) return null;
        this.owner = owner;
        this.accessPolicy = accessPolicy;
        this.replicationPolicy = replicationPolicy;
        // The new owner is added to the replica set, and the tombstone is cleared before the local
        // clock advances.
        replicas.add(owner);
        clearTombstone();
        incClock(myself);
        return this;
    }

    @PreAuthorized
    @RequiresAuthorization
    public void tombstoneKeyspace() throws UnauthorizedException {
        // The collection map is cleared only when setTombstone returns true.
        if (super.setTombstone(myself))
            clear();

    }

    public boolean mergeKeyspace(NimbusKeyspaceMetadata otherMetadata) {
        // Delegates to the inherited merge and returns its result.
        return merge(otherMetadata);
    }

    @RequiresAuthorization
    public NimbusCollectionMetadata addCollection(String keySpaceID,
                                                  String collectionID,
                                                  ReplicaID myself,
                                                  NimbusCollectionCreationConfig config) throws UnauthorizedException {

        // The keySpaceID and myself parameters shadow the fields, and the passed values are the
        // ones given to a new collection.
        if (!hasPermissionToAccess()) throw new UnauthorizedException(myself);
        NimbusCollectionMetadata collection = collections.get(collectionID);
        // An entry that already exists, whether live or tombstoned, keeps its object and goes
        // through recreateCollection with the config's merge, access and replication policies and
        // metadata tags.
        if (collection == null) {
            collection = new NimbusCollectionMetadata(keySpaceID, collectionID, myself, config);
            collections.put(collection.getCollectionID(), collection);
        } else {
            collection.recreateCollection(myself,
                    config.getMergePolicy(),
                    config.getAccessPolicy(),
                    config.getReplicationPolicy(),
                    config.getMetadataTags());
        }
        return collection;
    }

    public NimbusCollectionMetadata addCollectionFromPersistency(ReplicaID myself, PersistentCollection persistentCollection) {
        // Overwrites any entry with the same collection ID, whatever its tombstone state, with a
        // collection rebuilt from the persisted form.
        if (!hasPermissionToAccess()) throw new UnauthorizedException(myself);
        NimbusCollectionMetadata collection = new NimbusCollectionMetadata(myself, persistentCollection);
        collections.put(collection.getCollectionID(), collection);
        return collection;
    }

    /**
     *
     * @param keyspaceID ID of the key space to which this collection belongs
     * @param collectionID ID of the edited collection
     * @throws CollectionNotFoundException
     * @throws UnauthorizedException
     */
    @RequiresAuthorization
    public NimbusCollectionMetadata modifyCollection(String keyspaceID,
                                                     String collectionID,
                                                     ModifyNimbusCollectionConfig config)
            throws CollectionNotFoundException, UnauthorizedException {

        // Missing and tombstoned collections are both rejected here by
        // CollectionNotFoundException.
        if (!containsCollection(collectionID)) throw new CollectionNotFoundException(collectionID);
        NimbusCollectionMetadata collection = collections.get(collectionID);
        // Replica changes are applied before authorization changes, and in each group additions
        // come before removals.
        if (config.isModifyingReplicas()) {
            for (ReplicaID replica : config.getNewReplicas()) {
                collection.addReplica(replica);
            }
            for (ReplicaID replica : config.getRemovedReplicas()) {
                collection.removeReplica(replica);
            }
        }
        if (config.isModifyingAuthorizations()) {
            for (ReplicaID replica : config.getNewAuthorizations()) {
                collection.addAuthorization(replica);
            }
            for (ReplicaID replica : config.getRevokedAuthorizations()) {
                collection.revokeAuthorization(replica);
            }
        }
        return collection;
    }

    /**
     *
     *
     * @param collectionID ID of the collection
     * @param replica ID of the replica starting to replicate the collection interest
     * @return The new collection metadata replication metadata
     * @throws CollectionNotFoundException
     * @throws UnauthorizedException
     */
    @RequiresAuthorization
    public NimbusCollectionMetadata replicateCollection(String collectionID, ReplicaID replica) throws UnauthorizedException {
        // Registers the replica on the live collection and returns that same collection object.
        if (!containsCollection(collectionID)) throw new CollectionNotFoundException(collectionID);
        NimbusCollectionMetadata collection = collections.get(collectionID);
        collection.addReplica(replica);
        return collection;
    }

    @RequiresAuthorization
    public void addAuthorization(String collectionID, ReplicaID peer) throws UnauthorizedException {
        // Rejects missing or tombstoned collections, then passes the authorization to the
        // collection.
        if (!containsCollection(collectionID)) throw new CollectionNotFoundException(collectionID);
        collections.get(collectionID).addAuthorization(peer);
    }

    @RequiresAuthorization
    public void revokeAuthorization(String collectionID, ReplicaID peer) throws UnauthorizedException {
        // Same liveness check as addAuthorization before the revocation is passed to the
        // collection.
        if (!containsCollection(collectionID)) throw new CollectionNotFoundException(collectionID);
        collections.get(collectionID).revokeAuthorization(peer);
    }

    @RequiresAuthorization
    public NimbusCollectionMetadata removeCollection(ReplicaID replicaID, String collectionID) throws UnauthorizedException {
        if (!containsCollection(collectionID)) throw new CollectionNotFoundException(collectionID);
        NimbusCollectionMetadata collection = collections.get(collectionID);
        // The collection is tombstoned rather than taken out of the map, which lets a later
        // addCollection with the same ID reuse the entry.
        collection.tombstoneCollection();
        return collection;
    }

    public NimbusCollectionMetadata putCollection(ReplicaID myself, NimbusCollectionMetadata collection) {
        // Stores a new instance built from the argument, replacing any entry under that collection
        // ID; the caller's object itself is not stored.
        NimbusCollectionMetadata newCollection = new NimbusCollectionMetadata(myself, collection);
        collections.put(collection.getCollectionID(), newCollection);
        return newCollection;
    }

    @Override
    public void persist(DataOutput out) throws IOException {
        // Inherited state is written first and the key space ID last; unpersist reads them back in
        // that order.
        super.persist(out);
        out.writeUTF(keySpaceID);
    }

    public static NimbusKeyspaceMetadata unpersist(DataInput in) throws IOException {
        // Fields are read in the order persist wrote them, and no collections are restored.
        GenericMetadataState state = GenericMetadataState.unpersist(in);
        String keySpaceID = in.readUTF();
        return new NimbusKeyspaceMetadata(keySpaceID, null, state.owner, state.authorized, state.replicas,
                state.accessPolicy, state.replicationPolicy, state.tombstone, state.vv);
    }

    public static ISerializer<NimbusKeyspaceMetadata> serializer = new ISerializer<NimbusKeyspaceMetadata>() {

        @Override
        public void serialize(NimbusKeyspaceMetadata met, ByteBuf out) throws IOException {
            // The network format puts the key space ID first and then the inherited state, the
            // reverse of the order persist uses.
            Utils.encodeUTF8(met.keySpaceID, out);
            GenericMetadataState.serializer.serialize(met, out);

        }

        @Override
        public NimbusKeyspaceMetadata deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            String keySpaceID = Utils.decodeUTF8(in);
            // The generic deserializer's result is cast back to GenericMetadataState before its
            // fields go to the protected constructor.
            GenericMetadataState state = (GenericMetadataState) GenericMetadataState.serializer.deserialize(in);
            // The rebuilt instance keeps the sender's myself value and starts with an empty
            // collection map.
            NimbusKeyspaceMetadata keySpace =
                    new NimbusKeyspaceMetadata(keySpaceID, state.myself, state.owner, state.authorized, state.replicas,
                            state.accessPolicy, state.replicationPolicy, state.tombstone, state.vv);
            return keySpace;
        }
    };

    @Override
    public void serialize(ByteBuf in) throws IOException {
        // Instance serialization goes through the shared static serializer, so both paths use the
        // same format.
        serializer.serialize(this, in);
    }

    @Override
    public byte[] hash() {
        try {
            // The bytes hashed are the inherited hash followed by the 4-byte String.hashCode of
            // the key space ID, so collections do not affect the digest.
            ByteBuf out = Unpooled.buffer();
            out.writeBytes(super.hash());
            out.writeInt(keySpaceID.hashCode());
            return HashUtils.hash(PersistencyTools.extractReadableData(out));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void clear() {
        // Removes every collection entry, tombstoned ones included, so none of them remains in the
        // map.
        collections.clear();
    }
}
