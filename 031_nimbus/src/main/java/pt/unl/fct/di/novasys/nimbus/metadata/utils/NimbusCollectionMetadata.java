package pt.unl.fct.di.novasys.nimbus.metadata.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusMergePolicies;

/**
 * This class represents the current metadata of a given collection of objects.
 */
public class NimbusCollectionMetadata extends MetadataState {

    private static final Logger logger = LogManager.getLogger(NimbusCollectionMetadata.class);

    private Peer creator;
    private NimbusMergePolicies policy;
    private boolean isPublic;
    private String collectionID;
    private String keySpaceID;

    private Set<Peer> allowedPeers;
    private Set<String> objectIDs;
    private VersionVector objectsVV;

    /**
     * Constructor of the NimbusCollectionMetadata class.
     *
     * @param keySpaceID  The keyspace ID of the collection.
     * @param collectionID The unique identifier of the collection.
     * @param creator The peer object that represents the creator of the collection.
     * @param isPublic A boolean value that indicates whether the collection is public or not.
     * @param allowedPeers A set of peer objects that represent the peers allowed to access the collection.
     * @param policy The NimbusMergePolicy object that specifies the merge policy for the collection.
     * @param objectIDs A set of object IDs that represent the objects in the collection.
     * @param tombstone The Timestamp object that represents the tombstone of the collection.
     * @param vv The VersionVector object that represents the version vector of the collection.
     * @param itemsVV The VersionVector object that represents the version vector of the objects in the collection.
     */
    public NimbusCollectionMetadata(String keySpaceID, String collectionID, Peer creator, boolean isPublic,
                                    Set<Peer> allowedPeers, NimbusMergePolicies policy, Set<String> objectIDs,
                                    Timestamp tombstone, VersionVector vv, VersionVector itemsVV) {
        // The sets and vectors are stored by reference, not copied.
        super(tombstone, vv);
        this.creator = creator;
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.isPublic = isPublic;
        this.policy = policy;
        this.allowedPeers = allowedPeers;
        this.objectIDs = objectIDs;
        this.objectsVV = itemsVV;
    }

    /**
     * Constructor for the NimbusCollectionMetadata class.
     *
     * @param keySpaceID   the keyspace ID of the collection
     * @param collectionID the unique identifier of the collection
     * @param creator      the peer object that created the collection
     * @param isPublic     a boolean value that indicates whether the collection is public or not
     * @param allowedPeers a set of peer objects that represent the peers allowed to access the collection
     * @param policy       the NimbusMergePolicy object that specifies the merge policy for the collection
     * @param replicaID    the replica ID associated with the collection
     */
    public NimbusCollectionMetadata(String keySpaceID, String collectionID, Peer creator, Set<Peer> allowedPeers,
                                    boolean isPublic, NimbusMergePolicies policy, ReplicaID replicaID) {
        this.creator = creator;
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
        this.isPublic = isPublic;
        this.policy = policy;
        this.allowedPeers = new HashSet<>(allowedPeers);
        this.objectIDs = new HashSet<>();
        this.objectsVV = new VersionVector();
        // Seeds this replica's entry at -1 in the objects version vector, because incObjectsVV
        // unboxes that entry and adds one. The first item change by this replica then carries
        // counter 0.
        this.objectsVV.updateTs(new Timestamp(replicaID, -1));

        // Creation counts as one event of replicaID in the inherited clock.
        incClock(replicaID);
    }

    /**
     * Returns the total number of items in this collection.
     *
     * @return the total number of items in this collection
     */
    public int getNumberOfItems() {
        return objectIDs.size();
    }

    /**
     * Returns a set of object IDs for all the objects within this collection.
     *
     * @return a set of object IDs for all the objects within this collection
     */
    public Set<String> getObjectIDs() {
        // Returns the live set, not a copy. Changes made through it do not touch the objects
        // version vector.
        return this.objectIDs;
    }

    /**
     * Returns the creator of this collection.
     *
     * @return the creator of this collection
     */
    public Peer getCreator() {
        return this.creator;
    }

    /**
     * Returns true if this collection is public, false otherwise.
     *
     * @return true if this collection is public, false otherwise
     */
    public boolean isPublic() {
        return this.isPublic;
    }

    /**
     * Returns a set of allowed peers for this collection.
     *
     * @return a set of allowed peers for this collection
     */
    public Set<Peer> getAllowedPeers() {
        return this.allowedPeers;
    }

    /**
     * Returns the policy used by Nimbus for merging and resolving conflicts in this collection.
     *
     * @return the policy used by Nimbus for merging and resolving conflicts in this collection
     */
    public NimbusMergePolicies getPolicy() {
        return this.policy;
    }

    /**
     * Returns the ID of this collection.
     *
     * @return the ID of this collection
     */
    public String getCollectionID(){
        return this.collectionID;
    }

    /**
     * Returns the version vector of the objects contained within in this collection
     *
     * @return the version vector of the objects contained within in this collection
     */
    public VersionVector getObjectsVersionVector() {
        return this.objectsVV;
    }

    /**
     * Adds an item to the collection and increments the objects version vector if the item was not yet present.
     *
     * @param replicaID the ID of the replica making the update
     * @param key the key of the item to be added to the collection
     */
    public void addItem(ReplicaID replicaID, String key){
        // A duplicate key changes nothing, so the objects version vector only advances on a real
        // insertion.
        if(!this.objectIDs.contains(key)){
            this.objectIDs.add(key);
            incObjectsVV(replicaID);
        }
    }

    /**
     * Sets the tombstone for this collection. If the collection already has a tombstone,
     * this function does nothing. Otherwise, it increments the clock of the replica and clears the
     * collection before setting the tombstone.
     *
     * @param replicaID The ID of the replica setting the tombstone.
     */
    @Override
    public void setTombstone(ReplicaID replicaID){
        // Deleting an already deleted collection is a no-op, so the clock is not ticked again.
        if (hasTombstone())
            return;
        // The clock is ticked first, and the timestamp of that tick becomes the tombstone.
        // Contents are cleared before the tombstone is set.
        Timestamp tombstone = incClock(replicaID);
        clear();
        setTombstone(tombstone);
    }

    /**
     Recreates a collection with a given replica ID.
     @param replicaID the replica ID of the collection.
     */
    public void recreateCollection(ReplicaID replicaID){
        // The recreation gets its own clock tick before the tombstone is dropped. Contents cleared
        // by setTombstone stay empty.
        incClock(replicaID);
        clearTombstone();
    }

    /**
     * Merges the given NimbusCollectionMetadata with the current collection metadata.
     *
     * Updates the collection metadata with the values from the given metadata, including
     * allowed peers, collection ID, creator, public status, object IDs, and merge policy.
     *
     * @param otherMetadata the NimbusCollectionMetadata to merge with the current one
     */
    public void mergeCollection(NimbusCollectionMetadata otherMetadata){
        // Takes the other side's values wholesale and shares its set instances. After this,
        // changes to either object's allowedPeers or objectIDs are seen by both. keySpaceID,
        // objectsVV, the clock and the tombstone are left untouched.
        this.allowedPeers = otherMetadata.allowedPeers;
        this.collectionID = otherMetadata.collectionID;
        this.creator = otherMetadata.creator;
        this.isPublic = otherMetadata.isPublic;
        this.objectIDs = otherMetadata.objectIDs;
        this.policy = otherMetadata.policy;
    }

    /**
     Removes an item from the collection metadata.
     Only if the item is present in the collection metadata, it will be removed and the
     version vector of objects will be incremented.
     @param replicaID The ID of the replica making the removal.
     @param key The key of the item to remove from the collection metadata.
     */
    public void removeItem(ReplicaID replicaID, String key){
        // Removing an absent key changes nothing and does not tick the objects version vector.
        if (this.objectIDs.contains(key)){
            this.objectIDs.remove(key);
            incObjectsVV(replicaID);
        }
    }

    /**
     * Removes every local object ID that is not present in the given set, incrementing the objects version vector
     * for each removal.
     *
     * @param replicaID The ID of the replica making the removals.
     * @param objectIds The set of object IDs to keep.
     */
    public void mergeRemovalsFromCollection(ReplicaID replicaID, Set<String> objectIds){
        // Uses an explicit iterator so that it.remove() can delete during the loop without a
        // ConcurrentModificationException. Each removed ID ticks the vector once: dropping 3 IDs
        // advances this replica's entry by 3. An empty objectIds removes every local ID.
        Iterator<String> it = objectIDs.iterator();
        while(it.hasNext()){
            String objectID = it.next();
            if (!objectIds.contains(objectID)){
                it.remove();
                incObjectsVV(replicaID);
            }
        }
    }

    /**
     * Serializer function for the NimbusCollectionMetadata class that converts the object into a ByteBuf format
     * for storage or transmission over the network. The function serializes the NimbusCollectionMetadata object's
     * attributes in the following order: creator, allowedPeers, objectIDs, isPublic, policy, keySpaceID,
     * collectionID, superclass (MetadataState), and objectsVV. The function writes the serialized data to the
     * provided ByteBuf.
     */
    public static ISerializer<NimbusCollectionMetadata> serializer = new ISerializer<NimbusCollectionMetadata>() {
        @Override
        public void serialize(NimbusCollectionMetadata col, ByteBuf out) throws IOException {
            // The field order here must match deserialize exactly. Each collection is written as
            // an int count followed by its elements.
            Peer.serializer.serialize(col.getCreator(), out);
            out.writeInt(col.getAllowedPeers().size());
            for (Peer peer : col.getAllowedPeers())
                Peer.serializer.serialize(peer, out);
            out.writeInt(col.getObjectIDs().size());
            for (String key : col.getObjectIDs()) {
                Utils.encodeUTF8(key, out);
            }
            out.writeBoolean(col.isPublic());
            NimbusMergePolicies.serializer.serialize(col.getPolicy(),out);
            Utils.encodeUTF8(col.keySpaceID, out);
            Utils.encodeUTF8(col.collectionID, out);
            // deserialize reads this part as a nullable Timestamp followed by a VersionVector.
            // MetadataState.serializer must write exactly that, in that order.
            MetadataState.serializer.serialize(col, out);
            VersionVector.serializer.serialize(col.objectsVV, out);
        }

        @Override
        public NimbusCollectionMetadata deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            Peer creator = Peer.serializer.deserialize(in);
            int sizePeers = in.readInt();
            // A HashSet drops duplicate entries from the stream, so the set may end up smaller
            // than sizePeers.
            Set<Peer> allowedPeers = new HashSet<>();
            for(int i = 0; i < sizePeers; i++){
                allowedPeers.add(Peer.serializer.deserialize(in));
            }
            int sizeItems = in.readInt();
            Set<String> keys = new HashSet<>();
            for (int i = 0; i < sizeItems; i++){
                keys.add(Utils.decodeUTF8(in));
            }
            boolean isPublic = in.readBoolean();
            NimbusMergePolicies policy = NimbusMergePolicies.serializer.deserialize(in);
            String keySpaceID = Utils.decodeUTF8(in);
            String collectionID = Utils.decodeUTF8(in);
            Timestamp tombstone = Timestamp.nullSerializer.deserialize(in);
            VersionVector vv = VersionVector.serializer.deserialize(in);
            VersionVector objectsVV = VersionVector.serializer.deserialize(in);
            // This constructor takes isPublic before allowedPeers, unlike the replicaID
            // constructor.
            NimbusCollectionMetadata collection = new NimbusCollectionMetadata(keySpaceID, collectionID, creator,
                    isPublic, allowedPeers, policy, keys, tombstone, vv, objectsVV);
            return collection;
        }
    };

    @Override
    public int hashCode() {
        // Hash and equality use only collectionID. Equal collection IDs in different keyspaces
        // compare equal.
        return collectionID.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof NimbusCollectionMetadata c))
            return false;

        return this.collectionID.equals(c.getCollectionID());
    }

    /**
     * Creates and returns a copy of the current Nimbus collection metadata with a new collection ID.
     * The new instance includes copies of current metadata such as allowed peers, object IDs, and version vectors,
     * but is associated with the provided collection ID.
     *
     * @param collectionID The ID of the collection for which the copy is to be made.
     * @return A new NimbusCollectionMetadata instance with the given collection ID and copies of the current metadata.
     */
    public NimbusCollectionMetadata copy(String collectionID){
        // Peer and ID sets and both vectors are copied. The tombstone, creator and policy are the
        // same references as in this object.
        Set<Peer> copyPeers = new HashSet<>(getAllowedPeers());
        Set<String> copyIDs = new HashSet<>(getObjectIDs());
        return new NimbusCollectionMetadata(this.keySpaceID, collectionID, getCreator(), isPublic(), copyPeers, getPolicy(),
                copyIDs, getTombstone(), vv.copy(), objectsVV.copy());
    }

    /**
     * Clears allowed peers, object IDs and the objects version vector of this Nimbus collection.
     * Used when a collection is deleted.
     */
    protected void clear() {
        // Clears the sets in place, so anyone holding the set from getObjectIDs() or
        // getAllowedPeers() sees them emptied.
        allowedPeers.clear();
        objectIDs.clear();
        objectsVV.clear();
    }

    /**
     * Reads this replica's current count and stores count + 1. For example, an entry of 4 yields a
     * timestamp of 5. A missing entry counts as -1, so the first item change carries counter 0.
     */
    private Timestamp incObjectsVV(ReplicaID replicaID) {
        Integer lastCount = objectsVV.getEntry(replicaID);
        Timestamp ts = new Timestamp(replicaID, lastCount + 1);
        objectsVV.updateTs(ts);
        return ts;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }
}
