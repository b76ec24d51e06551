/*
 * Holds the replicated metadata for one collection inside a keyspace. On top of the inherited
 * owner, authorized, replica, policy, tombstone and version-vector state, it keeps a merge policy,
 * a tag map and a set of object IDs. Local writes go through addObject and removeObject, which
 * check the access policy against this replica, while mergeCollection and mergeObject fold in
 * remote changes with no such check. Tombstoning empties the object set, and recreateCollection
 * revives a tombstoned collection under new settings. The state can be persisted to a DataOutput,
 * sent as a single ByteBuf through the static serializer, or reduced to a digest whose tag order
 * does not depend on map iteration.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.storage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.annotations.RequiresAuthorization;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.UnauthorizedException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.HashUtils;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.types.MetadataSet;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.Persisteable;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentCollection;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataMergePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;

public class NimbusCollectionMetadata extends GenericMetadataState implements Persisteable {

    private static final Logger logger = LogManager.getLogger(NimbusCollectionMetadata.class);

    private String keySpaceID;
    private String collectionID;
    /**
     * Object IDs are stored as StringType wrappers, and this set's own merge is what combines
     * membership across replicas. Every constructor that receives an existing set rebinds its
     * replica with setMyself.
     */
    private MetadataSet objectIDs;
    private NimbusMetadataMergePolicies mergePolicy;
    /**
     * Tags of every category live in this one map, and the category getters filter it into new
     * maps.
     */
    private Map<NimbusMetadataTags, String> tags;

    //Initial constructor when the collection is created
    public NimbusCollectionMetadata(String keySpaceID, String collectionID, ReplicaID myself, NimbusCollectionCreationConfig config) {
        // Owner and both policies come from the creation config. Once all fields are set, incClock
        // records the creation as an event of this replica.
        super(myself, config.getOwner(), config.getAccessPolicy(), config.getReplicationPolicy());
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.mergePolicy = config.getMergePolicy();
        this.tags = config.getMetadataTags();
        this.objectIDs = new MetadataSet(myself);
        super.incClock(myself);
    }

    /**
     * Rebuilds the state from its stored form. The stored object set may carry another replica, so
     * setMyself rebinds it to this node.
     */
    protected NimbusCollectionMetadata(ReplicaID myself, PersistentCollection persistentCollection) {
        super(
            myself,
            persistentCollection.getOwner(),
            persistentCollection.getAuthorized(),
            persistentCollection.getReplicas(),
            persistentCollection.getAccessPolicy(),
            persistentCollection.getReplicationPolicy(),
            persistentCollection.getTombstone(),
            persistentCollection.getVersionVector()
        );
        this.keySpaceID = persistentCollection.getKeySpaceID();
        this.collectionID = persistentCollection.getCollectionID();
        this.mergePolicy = persistentCollection.getMergePolicy();
        this.tags = persistentCollection.getMetadataTags();
        this.objectIDs = persistentCollection.getObjectIDs();
        this.objectIDs.setMyself(myself);
    }

    /**
     * Rebinds another instance's state to a new replica. objectIDs is the same set object as in
     * state, so setMyself here also changes that instance's set.
     */
    protected NimbusCollectionMetadata(ReplicaID myself, NimbusCollectionMetadata state) {
        super(myself, state.owner, state.authorized, state.replicas, state.accessPolicy,
            state.replicationPolicy, state.tombstone, state.vv);
        this.keySpaceID = state.keySpaceID;
        this.collectionID = state.collectionID;
        this.mergePolicy = state.mergePolicy;
        this.tags = state.tags;
        this.objectIDs = state.objectIDs;
        this.objectIDs.setMyself(myself);
    }

    //Below are constructors used internally for copying and deserialization
    private NimbusCollectionMetadata(String keySpaceID, String collectionID, ReplicaID myself,
                                     ReplicaID owner, MetadataSet authorized, MetadataSet replicas,
                                     NimbusMetadataMergePolicies mergePolicy, NimbusAccessPolicies accessPolicy,
                                     NimbusReplicationAccessPolicies replicationPolicy, Map<NimbusMetadataTags, String> metadataTags,
                                     MetadataSet objectIDs, Timestamp tombstone, VersionVector vv) {
        // Used by both unpersist and the wire deserializer to assemble an instance from decoded
        // parts.
        super(myself, owner, authorized, replicas, accessPolicy, replicationPolicy, tombstone, vv);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.mergePolicy = mergePolicy;
        this.tags = metadataTags;
        this.objectIDs = objectIDs;
        this.objectIDs.setMyself(myself);
    }

    private NimbusCollectionMetadata(String keySpaceID, String collectionID, NimbusMetadataMergePolicies mergePolicy,
                                     Map<NimbusMetadataTags, String> metadataTags, MetadataSet objectIDs, GenericMetadataState state) {
        // Takes the base fields from a GenericMetadataState produced by super.copy(), so copy()
        // reuses the base copy logic and supplies only the fields declared here.
        super(state.myself, state.owner, state.authorized, state.replicas, state.accessPolicy,
            state.replicationPolicy, state.tombstone, state.vv);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.mergePolicy = mergePolicy;
        this.tags = metadataTags;
        this.objectIDs = objectIDs;
        this.objectIDs.setMyself(myself);
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    public NimbusMetadataMergePolicies getMergePolicy() {
        return mergePolicy;
    }

    public int getNumberOfItems() {
        return objectIDs.values().size();
    }

    /**
     * Returns the values of the live set.
     */
    public Collection<SerializableType> getObjectIDs() {
        return objectIDs.values();
    }

    /**
     * Exposes the live set itself, so changes made through it skip the access checks in addObject
     * and removeObject.
     */
    public MetadataSet getObjectIDsSet() {
        return objectIDs;
    }

    /**
     * Returns the stored map itself, unlike the category getters below, which build new maps.
     */
    public Map<NimbusMetadataTags, String> getTags() {
        return tags;
    }

    public Map<NimbusMetadataTags, String> getStorageTags() {
        return getTags(NimbusMetadataTags.MetadataTagsCategories.STORAGE);
    }

    public Map<NimbusMetadataTags, String> getPropagationTags() {
        return getTags(NimbusMetadataTags.MetadataTagsCategories.PROPAGATION);
    }

    public Map<NimbusMetadataTags, String> getQueryTags() {
        return getTags(NimbusMetadataTags.MetadataTagsCategories.QUERY);
    }

    @Override
    public NimbusCollectionMetadata copy() {
        // The base state and the object set are copied, but the tags map is passed by reference,
        // so changing it through getTags() affects both instances.
        GenericMetadataState res = super.copy();
        return new NimbusCollectionMetadata(keySpaceID, collectionID, mergePolicy, tags, objectIDs.copy(), res);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (! (o instanceof NimbusCollectionMetadata))
            return false;

        NimbusCollectionMetadata c = (NimbusCollectionMetadata) o;

        // Equality depends only on collectionID. Instances in different keyspaces, or with
        // different objects and clocks, compare equal when their IDs match.
        return collectionID.equals(c.getCollectionID());
    }

    public boolean containsObject(String objectID) {
        // The ID is wrapped in StringType because the set holds SerializableType values.
        StringType string = new StringType(objectID);
        return objectIDs.contains(string);
    }


    //////////////////////////// MUTATORS ///////////////////////////////////////////


    //Recreates a tombstoned collection
    public void recreateCollection(ReplicaID owner, NimbusMetadataMergePolicies mergePolicy,
                                   NimbusAccessPolicies accessPolicy, NimbusReplicationAccessPolicies replicationPolicy,
                                   Map<NimbusMetadataTags, String> metadataTags) {
        // Only a tombstoned collection can be recreated. On a live one the call returns without
        // changing anything.
        if (!hasTombstone())
            return;
        this.owner = owner;
        this.mergePolicy = mergePolicy;
        this.tags = metadataTags;
        this.accessPolicy = accessPolicy;
        this.replicationPolicy = replicationPolicy;
        // The new owner is added to the existing replicas. Earlier replicas and the authorized set
        // are kept as they were.
        this.replicas.add(owner);
        // The tombstone is cleared before the clock tick, so the recorded event follows the
        // revival.
        clearTombstone();
        super.incClock(myself);
    }


    public boolean mergeCollection(NimbusCollectionMetadata otherMetadata) {
        // The base merge runs first. Because the set merge sits on the left of ||, it always runs,
        // even when the base merge already reported a change.
        boolean changed = super.merge(otherMetadata);
        changed = objectIDs.merge(otherMetadata.objectIDs) || changed;
        return changed;
    }

    /**
     * Applies an object change with no access policy check, unlike addObject and removeObject.
     * toRemove selects removal; false selects addition.
     */
    public void mergeObject(String objectID, boolean toRemove) throws UnauthorizedException {
        if (!toRemove)
            innerAddObject(objectID);
        else
            innerRemoveObject(objectID);
    }

    @RequiresAuthorization
    public void addObject(String objectID) throws UnauthorizedException {
        // Each case returns after adding when its condition holds; otherwise control leaves the
        // switch and reaches the throw. For example, under OWNER on a replica that is not the
        // owner, nothing is added and UnauthorizedException is raised.
        switch (accessPolicy) {
            case AUTHORIZED -> {
                if (authorized.contains(myself)) {
                    innerAddObject(objectID);
                    return;
                }
            }
            case OWNER -> {
                if (owner.equals(myself)) {
                    innerAddObject(objectID);
                    return;
                }
            }
            case ALL -> {
                innerAddObject(objectID);
                return;
            }
        }
        throw new UnauthorizedException(myself);
    }

    private void innerAddObject(String objectID) {
        StringType string = new StringType(objectID);
        // An ID that is already present is not added again, so adding it twice leaves one entry.
        if (!(objectIDs.contains(string))) {
            objectIDs.add(string);
        }
    }

    public void tombstoneCollection() throws UnauthorizedException {
        // setTombstone reports whether the tombstone was applied. Only then is the object set
        // reset; otherwise the objects stay in place.
        if (super.setTombstone(myself))
            clear();
    }

    @RequiresAuthorization
    public void removeObject(String objectID) throws UnauthorizedException {
        // Under AUTHORIZED and OWNER, removing an absent ID also falls through to the exception.
        // Under ALL the ID is removed without a membership check.
        switch (accessPolicy) {
            case AUTHORIZED -> {
                if (authorized.contains(myself) && objectIDs.contains(objectID)) {
                    innerRemoveObject(objectID);
                    return;
                }
            }
            case OWNER -> {
                if (owner.equals(myself) && objectIDs.contains(objectID)) {
                    innerRemoveObject(objectID);
                    return;
                }
            }
            case ALL -> {
                innerRemoveObject(objectID);
                return;
            }
        }
        throw new UnauthorizedException(myself);
    }

    private void innerRemoveObject(String objectID) {
        objectIDs.remove(objectID);
    }


    ////////////////////////// END MUTATORS ////////////////////////////////////////////



    //////////////////// PERSISTENCY //////////////////////////////////////////////////////

    @Override
    public void persist(DataOutput out) throws IOException {
        // The base state is written first because unpersist reads it first. The two IDs follow as
        // modified UTF strings.
        super.persist(out);
        out.writeUTF(keySpaceID);
        out.writeUTF(collectionID);
        byte[] buf = null;
        ByteBuf outBuf = null;
        // The rest goes out as three chunks through write: the merge policy, then the tag count
        // with each tag and its value, then the object set. unpersist reads them back in that
        // order with Persisteable.read.
        outBuf = Unpooled.buffer();
        NimbusMetadataMergePolicies.serializer.serialize(mergePolicy, outBuf);
        write(out, outBuf, buf);
        outBuf.writeInt(tags.size());
        for (Map.Entry<NimbusMetadataTags, String> pair : tags.entrySet()) {
            NimbusMetadataTags.serializer.serialize(pair.getKey(), outBuf);
            Utils.encodeUTF8(pair.getValue(), outBuf);
        }
        write(out, outBuf, buf);
        MetadataSet.serializer.serialize(objectIDs, outBuf);
        write(out, outBuf, buf);
    }

    /**
     * Reads in the exact order persist wrote: base state, keyspace ID, collection ID, then the
     * three framed chunks.
     */
    public static NimbusCollectionMetadata unpersist(DataInput in) throws IOException {
        GenericMetadataState state = GenericMetadataState.unpersist(in);
        String keySpaceID = in.readUTF();
        String collectionID = in.readUTF();

        NimbusMetadataMergePolicies mergePolicy;
        ByteBuf inBuf = Persisteable.read(in);
        mergePolicy = NimbusMetadataMergePolicies.serializer.deserialize(inBuf);

        Map<NimbusMetadataTags, String> tags;
        inBuf = Persisteable.read(in);
        int sizeTags = inBuf.readInt();
        // A negative count means corrupt input and is rejected. A count of zero yields an empty
        // tag map.
        if (sizeTags < 0)
            throw new IOException("Invalid number of tags: " + sizeTags);
        tags = new HashMap<>();
        for (int i = 0; i < sizeTags; i++) {
            NimbusMetadataTags tag = NimbusMetadataTags.serializer.deserialize(inBuf);
            String value = Utils.decodeUTF8(inBuf);
            tags.put(tag, value);
        }

        MetadataSet objectIDs;
        inBuf = Persisteable.read(in);
        objectIDs = MetadataSet.serializer.deserialize(inBuf);

        return new NimbusCollectionMetadata(keySpaceID, collectionID, null, state.owner, state.authorized, state.replicas,
            mergePolicy, state.accessPolicy, state.replicationPolicy, tags, objectIDs, state.tombstone,state.vv);
    }

    //////////////////// END PERSISTENCY ///////////////////////////////////////////////////


    //////////////////// SERIALIZATION ////////////////////////////////////////////////////

    public static ISerializer<NimbusCollectionMetadata> serializer = new ISerializer<NimbusCollectionMetadata>() {
        @Override
        public void serialize(NimbusCollectionMetadata col, ByteBuf out) throws IOException {
            // The wire order differs from persist: object set, merge policy, tag count and pairs,
            // keyspace and collection IDs as UTF-8, and the base state last. deserialize must
            // mirror this order exactly.
            MetadataSet.serializer.serialize(col.objectIDs, out);
            NimbusMetadataMergePolicies.serializer.serialize(col.getMergePolicy(), out);
            out.writeInt(col.tags.size());
            for (Map.Entry<NimbusMetadataTags, String> pair : col.tags.entrySet()) {
                NimbusMetadataTags.serializer.serialize(pair.getKey(), out);
                Utils.encodeUTF8(pair.getValue(), out);
            }
            Utils.encodeUTF8(col.keySpaceID, out);
            Utils.encodeUTF8(col.collectionID, out);
            // Passes this instance as its base type to write the inherited state.
            GenericMetadataState.serializer.serialize(col, out);
        }

        @Override
        public NimbusCollectionMetadata deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            MetadataSet set = MetadataSet.serializer.deserialize(in);
            NimbusMetadataMergePolicies mergePolicy = NimbusMetadataMergePolicies.serializer.deserialize(in);

            int sizeTags = in.readInt();
            if (sizeTags < 0)
                throw new IOException("Invalid number of tags: " + sizeTags);
            Map<NimbusMetadataTags, String> tags = new HashMap<>();
            for (int i = 0; i < sizeTags; i++) {
                NimbusMetadataTags tag = NimbusMetadataTags.serializer.deserialize(in);
                String value = Utils.decodeUTF8(in);
                tags.put(tag, value);
            }
            String keySpaceID = Utils.decodeUTF8(in);
            String collectionID = Utils.decodeUTF8(in);
            // Unlike unpersist, which passes null, here myself comes from the decoded base state.
            GenericMetadataState state = GenericMetadataState.serializer.deserialize(in);

            return new NimbusCollectionMetadata(keySpaceID, collectionID, state.myself, state.owner,
                    state.authorized, state.replicas, mergePolicy, state.accessPolicy, state.replicationPolicy, tags, set,
                    state.tombstone, state.vv);
        }
    };

    @Override
    public void serialize(ByteBuf in) throws IOException {
        // Delegates to the static serializer, so both paths produce the same bytes.
        serializer.serialize(this, in);
    }

    @Override
    public byte[] hash() {
        try {
            // The digest input is the base hash bytes, then int hashes of both IDs and the merge
            // policy name, then the tag pairs, then the object set's own hash.
            ByteBuf out = Unpooled.buffer();
            out.writeBytes(super.hash());
            out.writeInt(keySpaceID.hashCode());
            out.writeInt(collectionID.hashCode());
            // Hashing the name string instead of the enum constant gives the same int on every
            // JVM, because an enum's hashCode is identity based.
            out.writeInt(mergePolicy.name().hashCode());
            // Copying the tags into a TreeMap orders them by key. Two replicas holding the same
            // tags in different HashMap orders then feed identical bytes to the hash.
            for (Map.Entry<NimbusMetadataTags, String> pair : new TreeMap<>(tags).entrySet()) {
                out.writeInt(pair.getKey().name().hashCode());
                out.writeInt(pair.getValue().hashCode());
            }
            out.writeBytes(objectIDs.hash());
            return HashUtils.hash(PersistencyTools.extractReadableData(out));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When an IOException occurs, it is printed and the method returns null instead of a
        // digest.
        return null;
    }



    //////////////////// END SERIALIZATION /////////////////////////////////////////////////



    //////////////////////   AUXILIARY METHODS ///////////////////////

    private void clear() {
        // Called only from tombstoneCollection, after the tombstone has been set.
        this.objectIDs.reset();
    }

    private Map<NimbusMetadataTags, String> getTags(NimbusMetadataTags.MetadataTagsCategories category) {
        // Builds a fresh map, so callers can change the result without touching the stored tags.
        // If no tag has the category, the result is empty.
        Map<NimbusMetadataTags, String> tags = new HashMap<>();

        for (Map.Entry<NimbusMetadataTags, String> pair : this.tags.entrySet())
            if (pair.getKey().getTagCategory() == category)
                tags.put(pair.getKey(), pair.getValue());
        return tags;
    }

    ////////////////////// END AUXILIARY METHODS //////////////////////
}
