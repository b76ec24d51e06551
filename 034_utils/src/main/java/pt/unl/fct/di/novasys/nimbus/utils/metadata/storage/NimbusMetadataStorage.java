/*
 * Holds one replica's metadata as a map from keyspace ID to keyspace metadata, where each keyspace
 * holds its collections, and mirrors every entry in a Merkle tree. Most mutating methods first
 * check that the keyspace is present and not tombstoned. They then hand the change to the keyspace
 * or collection object and insert or update the matching tree entry, so that the root hash follows
 * the map. The root hash, the information-unit set and the divergence query expose that tree for
 * comparison with other state. Remote keyspaces and collections are folded in through
 * mergeKeySpace and mergeCollection. The local replica ID and the whole map can be serialized to
 * bytes and read back.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.storage;

import com.datastax.oss.driver.shaded.guava.common.base.Objects;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.annotations.RequiresAuthorization;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.UnauthorizedException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.MerkleNode;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.MerkleTree;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentCollection;
import pt.unl.fct.di.novasys.nimbus.utils.persistency.structures.PersistentKeySpace;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusKeySpaceConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceCreationConfig;

public class NimbusMetadataStorage {
	private final static Logger logger = LogManager.getLogger(NimbusMetadataStorage.class);

	/**
	 * Keyed by keyspace ID. Tombstoned keyspaces stay in this map, so visibility is decided by
	 * containsKeyspace rather than containsKey. Any entry put here is expected to have a matching
	 * insert or update in merkleTree.
	 */
	protected Map<String, NimbusKeyspaceMetadata> keyspacesCollections;
	/**
	 * Holds one entry per keyspace and one per (keyspace, collection) pair, each updated after its
	 * object changes.
	 */
	protected MerkleTree merkleTree;

	/**
	 * Passed to every keyspace and collection created or merged here, and reported in
	 * UnauthorizedException.
	 */
	protected ReplicaID myself;

	public NimbusMetadataStorage(ReplicaID myself) {
		this.keyspacesCollections = new HashMap<>();
		this.myself = myself;
		this.merkleTree = new MerkleTree();
	}

	public ReplicaID getMyself() {
		return myself;
	}

	/**
	 * Returns the map itself rather than a copy, so changes made through it do not reach the
	 * Merkle tree.
	 */
	public Map<String, NimbusKeyspaceMetadata> getKeyspacesCollections() {
		return keyspacesCollections;
	}

	/**
	 * False both when the ID was never seen and when its keyspace carries a tombstone.
	 */
	public boolean containsKeyspace(String keyspace) {
        NimbusKeyspaceMetadata keySpace = this.keyspacesCollections.get(keyspace);
		return (keySpace != null) && (!keySpace.hasTombstone());
	}

	/**
	 * Expects the keyspace to be in the map. Unlike containsKeyspace, it performs no null or
	 * tombstone check on that entry.
	 */
	public boolean containsCollection(String keyspaceID, String collectionID) {
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keyspaceID);
		return keySpace.containsCollection(collectionID);
	}

	/**
	 * Same precondition as containsCollection. The access decision belongs to the collection
	 * object, not the keyspace.
	 */
	public boolean hasPermissionToCollection(String keyspaceID, String collectionID) {
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keyspaceID);
		return keySpace.getCollection(collectionID).hasPermissionToAccess();
	}

	public boolean hasPermissionToKeySpace(String keyspaceID) {
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keyspaceID);
		return keySpace.hasPermissionToAccess();
	}

	public boolean hasPermissionToReplicateCollection(String keyspaceID, String collectionID) {
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keyspaceID);
		return keySpace.getCollection(collectionID).hasPermissionToReplicas();
	}

	public boolean hasPermissionToReplicateKeySpace(String keyspaceID) {
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keyspaceID);
		return keySpace.hasPermissionToReplicas();
	}

	/**
	 * Null-safe, so an unknown keyspace reports false instead of failing.
	 */
	public boolean isReplicatingKeyspace(String keySpaceID) {
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keySpaceID);
		if (keySpace == null)
			return false;
		return keySpace.isReplicating();
	}

	public boolean isReplicatingCollection(String keySpaceID, String collectionID) {
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keySpaceID);
		if (keySpace == null)
			return false;
		return keySpace.isReplicating(collectionID);
	}

	/**
	 * True if either level replicates. For example, a keyspace that is not replicated but has this
	 * collection replicated still gives true.
	 */
	public boolean isReplicating(String keySpaceID, String collectionID) {
		return isReplicatingKeyspace(keySpaceID) || isReplicatingCollection(keySpaceID, collectionID);
	}

	/**
	 * A tombstoned keyspace is reported as not found, even though its entry is still in the map.
	 */
	public NimbusKeyspaceMetadata getKeySpace(String keySpaceID) {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		return keyspacesCollections.get(keySpaceID);
	}

	/**
	 * A new ID creates metadata owned by myself and inserts it into the tree. An existing ID,
	 * tombstoned or not, is recreated with the config's access and replication policies, and its
	 * tree entry is updated instead.
	 */
	public NimbusKeyspaceMetadata addKeySpace(String keySpaceID, NimbusKeySpaceCreationConfig config) {
	    NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keySpaceID);

	    if(keySpace == null) {
	    	keySpace = new NimbusKeyspaceMetadata(keySpaceID, myself, config);
			keyspacesCollections.put(keySpaceID, keySpace);
			merkleTree.insert(keySpaceID, keySpace);
		} else {
	    	keySpace = keySpace.recreateKeySpace(myself, config.getAccessPolicy(), config.getReplicationPolicy());
			merkleTree.update(keySpaceID, keySpace);
		}
	    return keySpace;
	}

	/**
	 * Puts the keyspace without any tombstone or presence check, replacing whatever map entry had
	 * the same ID, and inserts it into the tree.
	 */
	public NimbusKeyspaceMetadata loadKeySpaceFromPersistency(PersistentKeySpace peristentKeyspace) {
		NimbusKeyspaceMetadata keySpace = new NimbusKeyspaceMetadata(myself, peristentKeyspace);
		keyspacesCollections.put(peristentKeyspace.getKeySpaceID(), keySpace);
		merkleTree.insert(peristentKeyspace.getKeySpaceID(), keySpace);
		return keySpace;
	}

	/**
	 * The existence check runs before the permission check, so a missing or tombstoned keyspace
	 * gives KeyspaceNotFoundException, never UnauthorizedException.
	 */
	@RequiresAuthorization
	public NimbusKeyspaceMetadata getAuthorizedKeySpace(String keySpaceID) throws UnauthorizedException {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		if(!hasPermissionToKeySpace(keySpaceID)) {
			throw new UnauthorizedException(myself);
		}
		return keyspacesCollections.get(keySpaceID);
	}

	@RequiresAuthorization
	public NimbusKeyspaceMetadata modifyKeySpace(String keyspaceID, ModifyNimbusKeySpaceConfig config) throws KeyspaceNotFoundException, UnauthorizedException {
		if(!containsKeyspace(keyspaceID)) {
			throw new KeyspaceNotFoundException(keyspaceID);
		}
		
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keyspaceID);
		
		// Within each group, additions run before removals, so a replica named in both lists has
		// its removal applied last. The tree is updated once after all changes.
		if(config.isModifyingReplicas()) {
			for(ReplicaID replica : config.getNewReplicas()) {
				keySpace.addReplica(replica);
			}
			for(ReplicaID replica : config.getRemovedReplicas()) {
				keySpace.removeReplica(replica);
			}
		}
		
		if(config.isModifyingAuthorizations()) {
			for(ReplicaID replica : config.getNewAuthorizations()) {
				keySpace.addAuthorization(replica);
			}
			for(ReplicaID replica : config.getRevokedAuthorizations()) {
				keySpace.revokeAuthorization(replica);
			}
		}
		
		merkleTree.update(keyspaceID, keySpace);
		return keySpace;
	}

	/**
	 * Marks the keyspace with a tombstone instead of deleting it, so the entry stays in the map
	 * and the tree. Afterwards containsKeyspace is false, so a second call throws
	 * KeyspaceNotFoundException.
	 */
	@RequiresAuthorization
	public NimbusKeyspaceMetadata removeKeySpace(String keyspaceID) throws KeyspaceNotFoundException, UnauthorizedException {
		if(!containsKeyspace(keyspaceID)) {
			throw new KeyspaceNotFoundException(keyspaceID);
		}
		NimbusKeyspaceMetadata keySpace = keyspacesCollections.get(keyspaceID);
		keySpace.tombstoneKeyspace();
		merkleTree.update(keyspaceID, keySpace);
		return keySpace;
	}

	/**
	 * Returns the collection without an access check; getAuthorizedCollection goes through the
	 * keyspace's authorized lookup instead.
	 */
	public NimbusCollectionMetadata getCollection(String keySpaceID, String collectionID) {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		return keyspacesCollections.get(keySpaceID).getCollection(collectionID);
	}

	@RequiresAuthorization
	public NimbusCollectionMetadata replicateAndGetCollection(String keySpaceID, String collectionID) {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		// The keyspace records myself as replicating the collection. Only that collection's tree
		// entry is updated.
		NimbusCollectionMetadata collection = keyspacesCollections.get(keySpaceID).replicateCollection(collectionID, myself);
		merkleTree.update(keySpaceID, collectionID, collection);
		return collection;
	}

	@RequiresAuthorization
	public NimbusCollectionMetadata getAuthorizedCollection(String keySpaceID, String collectionID) {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		return keyspacesCollections.get(keySpaceID).getAuthorizedCollection(collectionID);
	}

	@RequiresAuthorization
	public NimbusCollectionMetadata addCollection(String keySpaceID, String collectionID,
			NimbusCollectionCreationConfig config)
			throws KeyspaceNotFoundException, UnauthorizedException {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		// Uses insert rather than update because the collection gets a fresh tree entry.
		NimbusCollectionMetadata collection = keyspacesCollections.get(keySpaceID).addCollection(keySpaceID, collectionID, myself, config);
		merkleTree.insert(keySpaceID, collectionID, collection);
		return collection;
	}

	@RequiresAuthorization
	public NimbusCollectionMetadata addItem(String keySpaceID, String collectionID, String objectID)
			throws KeyspaceNotFoundException, UnauthorizedException {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		// The collection is looked up without an access check of its own before the object is
		// added.
		NimbusCollectionMetadata collection = keyspacesCollections.get(keySpaceID).getCollection(collectionID);
		collection.addObject(objectID);
		merkleTree.update(keySpaceID, collectionID, collection);
		return collection;
	}

	@RequiresAuthorization
	public NimbusCollectionMetadata removeItem(String keySpaceID, String collectionID, String objectID)
			throws KeyspaceNotFoundException, UnauthorizedException {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		NimbusCollectionMetadata collection = keyspacesCollections.get(keySpaceID).getCollection(collectionID);
		collection.removeObject(objectID);
		merkleTree.update(keySpaceID, collectionID, collection);
		return collection;
	}
	
	/**
	 * Unlike removeItem, this path merges each object ID with a true flag instead of calling
	 * removeObject.
	 */
	public NimbusCollectionMetadata removeItems(String keySpaceID, String collectionID, List<String> objects) {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		NimbusCollectionMetadata collection = keyspacesCollections.get(keySpaceID).getCollection(collectionID);
		// One tree update covers all removals. An empty list still triggers that update.
		// Expired entries are evicted on every replica, so no access right is checked here.
		for(String objectID : objects)
			collection.mergeObject(objectID, true);
		merkleTree.update(keySpaceID, collectionID, collection);
		return collection;
	}

	@RequiresAuthorization
	public NimbusCollectionMetadata loadCollectionFromPersistency(PersistentCollection persistentCollection)
			throws KeyspaceNotFoundException, UnauthorizedException {
		// The keyspace must already be loaded and not tombstoned, so keyspaces have to be restored
		// from persistency before their collections.
		if(!containsKeyspace(persistentCollection.getKeySpaceID())) {
			throw new KeyspaceNotFoundException(persistentCollection.getKeySpaceID());
		}
		NimbusCollectionMetadata collection = keyspacesCollections.get(persistentCollection.getKeySpaceID()).addCollectionFromPersistency(myself, persistentCollection);
		merkleTree.insert(persistentCollection.getKeySpaceID(), persistentCollection.getCollectionID(), collection);
		return collection;
	}

	@RequiresAuthorization
	public NimbusCollectionMetadata modifyCollection(String keyspaceID, String collectionID,
			ModifyNimbusCollectionConfig config) throws KeyspaceNotFoundException, UnauthorizedException {
		if(!containsKeyspace(keyspaceID)) {
			throw new KeyspaceNotFoundException(keyspaceID);
		}
		NimbusCollectionMetadata collection = keyspacesCollections.get(keyspaceID).modifyCollection(keyspaceID, collectionID, config);
		merkleTree.update(keyspaceID, collectionID, collection);
		return collection;
	}

	@RequiresAuthorization
	public NimbusCollectionMetadata removeCollection(String keySpaceID, String collectionID)
			throws KeyspaceNotFoundException, UnauthorizedException {
		if(!containsKeyspace(keySpaceID)) {
			throw new KeyspaceNotFoundException(keySpaceID);
		}
		// The returned collection is written back with update, so the collection keeps a tree
		// entry after removal.
		NimbusCollectionMetadata collection = keyspacesCollections.get(keySpaceID).removeCollection(myself, collectionID);
		merkleTree.update(keySpaceID, collectionID, collection);
		return collection;
	}

	public void updateMerkleTree() {
		merkleTree.update(null, null, null);
	}
	
	public MerkleNode getRootNode() {
		return merkleTree.getRoot();
	}

	/**
	 * Compares a given root hash with the local tree's root, so two replicas can detect equal
	 * state without exchanging the map.
	 */
	public boolean equalRootHash(byte[] root) {
		return merkleTree.equalRootHash(root);
	}
	
	public byte[] getMerkleTreeRootHash() {
		return merkleTree.getRootHash();
	}
	
	/**
	 * Read from the tree, not the map, so it contains the IDs of tombstoned keyspaces and their
	 * collections as well.
	 */
	public Set<NimbusID> getInformationUnits() {
		return merkleTree.getInformationUnits();
	}

	public Set<GenericMetadataState> getMissingInformationUnits(Set<NimbusID> informationUnits) {
		// Collects the local units that are absent from the given set
		Set<GenericMetadataState> missing = new HashSet<>();
		// Iterates the raw map, so tombstoned keyspaces and their collections can be reported as
		// missing too.
		for(NimbusKeyspaceMetadata keySpace : keyspacesCollections.values()) {
			NimbusID keySpaceID = new NimbusID(keySpace.getKeySpaceID());
			if(!informationUnits.contains(keySpaceID)) {
				missing.add(keySpace);
			}
			
			for(NimbusCollectionMetadata collection : keySpace.getCollections().values()) {
				NimbusID collectionID = new NimbusID(keySpace.getKeySpaceID(), collection.getCollectionID());
				if(!informationUnits.contains(collectionID)) {
					missing.add(collection);
				}
			}
		}
		
		// Null means nothing local is absent from the given set, yet the sets differ, so the given
		// side has units this replica lacks. For example, local {A, A/c} against a given {A, A/c,
		// B} gives null, while a given {A} gives {A/c}. An empty result means the sets match.
		if(missing.isEmpty() && !informationUnits.equals(getInformationUnits())) {
			return null;
		} else {
			return missing;
		}
	}
	
	/**
	 * The tree compares itself with the given root and returns the metadata states whose nodes
	 * differ.
	 */
	public Set<GenericMetadataState> getDivergentInformationUnits(MerkleNode root) {
		return merkleTree.divergences(root);
	}

	/**
	 * Returns true for a newly adopted keyspace. For a known keyspace it returns whatever the
	 * keyspace merge reports. The tree entry is updated even when nothing changed.
	 */
	public boolean mergeKeySpace(NimbusKeyspaceMetadata otherKeySpace) {
		boolean changed = false;
		String keySpaceID = otherKeySpace.getKeySpaceID();
		
		// A keyspace unknown locally is adopted from the remote copy. A locally tombstoned
		// keyspace is still in the map, so it is merged rather than replaced.
		if(!keyspacesCollections.containsKey(keySpaceID)) {
			NimbusKeyspaceMetadata keyspace = new NimbusKeyspaceMetadata(myself, otherKeySpace);
			keyspacesCollections.put(keySpaceID, keyspace);
			merkleTree.insert(keySpaceID, keyspace);
			return true;
		} else {
			NimbusKeyspaceMetadata localKeySpace = keyspacesCollections.get(keySpaceID);
			changed = localKeySpace.mergeKeyspace(otherKeySpace);
			merkleTree.update(keySpaceID, localKeySpace);
		}

		return changed;
	}
	
	/**
	 * A collection whose keyspace is not in the map is dropped and false is returned, so keyspaces
	 * must be merged before their collections. An unknown collection is added from the remote copy
	 * and returns true.
	 */
	public boolean mergeCollection(NimbusCollectionMetadata otherCollection) {
		boolean changed = false;
		String keySpaceID = otherCollection.getKeySpaceID();
		String collectionID = otherCollection.getCollectionID();
				
		NimbusKeyspaceMetadata localKeySpace = keyspacesCollections.get(otherCollection.getKeySpaceID());
		if(localKeySpace == null) {
			return false;
		}
		if(!localKeySpace.containsCollection(otherCollection.getCollectionID())) {
			NimbusCollectionMetadata collection = localKeySpace.putCollection(myself, otherCollection);
			merkleTree.insert(keySpaceID, collectionID, collection);
			return true;
		} else {
			NimbusCollectionMetadata localCollection = localKeySpace.getCollection(otherCollection.getCollectionID());
			// Only LWW collections are merged. Any other policy leaves the local copy untouched
			// and returns false. Unlike mergeKeySpace, the tree is updated only when the merge
			// reports a change.
			switch (otherCollection.getMergePolicy()) {
			case LWW:
				changed = localCollection.mergeCollection(otherCollection);
				if(changed) {
					merkleTree.update(keySpaceID, collectionID, localCollection);
				}
				break;
			default:
			}
		}
		return changed;
	}
	
	/**
	 * An IOException is printed, and whatever bytes were written before it are still returned.
	 * getBytes copies the readable bytes without moving the reader index.
	 */
	public byte[] serializeMetadata() {
		ByteBuf buf = Unpooled.buffer();
		try {
			serializer.serialize(this, buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] metadataByte = new byte[buf.readableBytes()];
		buf.getBytes(buf.readerIndex(), metadataByte);
		return  metadataByte;
	}

	/**
	 * Layout: the local replica ID, an int count of keyspaces, then each keyspace in the map's
	 * iteration order, tombstoned ones included.
	 */
	public static ISerializer<NimbusMetadataStorage> serializer = new ISerializer<NimbusMetadataStorage>() {

		@Override
		public void serialize(NimbusMetadataStorage met, ByteBuf out) throws IOException {
			ReplicaID.serializer.serialize(met.myself, out);

			out.writeInt(met.keyspacesCollections.size());
			for(NimbusKeyspaceMetadata keySpace : met.keyspacesCollections.values()) {
				NimbusKeyspaceMetadata.serializer.serialize(keySpace, out);
			}
		}

		// Reads the same layout back. The stored replica ID becomes the new instance's local
		// replica, and each keyspace is keyed by its own ID.
		@Override
		public NimbusMetadataStorage deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
			ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
			NimbusMetadataStorage met = new NimbusMetadataStorage(replicaID);

			int sizeKeyspaces = in.readInt();
			for(int i = 0; i < sizeKeyspaces; i++) {
				NimbusKeyspaceMetadata keySpace = NimbusKeyspaceMetadata.serializer.deserialize(in);
				met.keyspacesCollections.put(keySpace.getKeySpaceID(), keySpace);
			}

			return met;
		}
	};
	
	/**
	 * Lists each keyspace with its version vector, then each collection's owner, merge policy,
	 * version vector and object IDs, separated by spaces.
	 */
	@Override
	public String toString() {
		StringJoiner appender = new StringJoiner(" ");
		for(Map.Entry<String, NimbusKeyspaceMetadata> entries : keyspacesCollections.entrySet()) {
			String keySpaceID = entries.getKey();
			NimbusKeyspaceMetadata keySpaceMetadata = entries.getValue();
			appender.add("\n KeyspaceID:");
			appender.add(keySpaceID);
			appender.add("\n State VV:");
			appender.add(keySpaceMetadata.getVersionVector().toString());
			Map<String, NimbusCollectionMetadata> collections = keySpaceMetadata.getCollections();
			for(NimbusCollectionMetadata collection : collections.values()) {
				appender.add("\n Collection ID:");
				appender.add(collection.getCollectionID());
				appender.add("{\n Owner:");
				appender.add(collection.getOwner().toString());
				appender.add("\n Policy:");
				appender.add(collection.getMergePolicy().toString());
				appender.add("\n State VV:");
				appender.add(collection.getVersionVector().toString());
				
				appender.add("\n Objects {");
				for(SerializableType key : collection.getObjectIDs())
					appender.add(key.toString());
				appender.add("} \n}");
			}
		}
		return appender.toString();
	}

	/**
	 * Sums one hash per keyspace and one per collection, so the result does not depend on HashMap
	 * iteration order; the sum wraps on int overflow. Collection owners and IDs are lowercased
	 * first, so two collections differing only in letter case hash alike.
	 */
	@Override
	public int hashCode() {
		int hashCode = 0;
		for(NimbusKeyspaceMetadata keySpace : keyspacesCollections.values()) {
			hashCode += Objects.hashCode(keySpace.getKeySpaceID(), keySpace.getOwner().toString(), keySpace.getAccessPolicy(), keySpace.getReplicationPolicy(), keySpace.getVersionVector());
			Map<String, NimbusCollectionMetadata> otherCollections = keySpace.getCollections();
			for(NimbusCollectionMetadata collection : otherCollections.values()) {
				hashCode += Objects.hashCode(collection.getOwner().toString().toLowerCase(), collection.getMergePolicy().toString(), collection.getCollectionID().toLowerCase(), collection.getVersionVector(), collection.getObjectIDs().hashCode());
			}
		}
		return hashCode;
	}
}
