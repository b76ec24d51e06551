/*
 * Holds one keyspace's metadata: its own clock and tombstone from MetadataState plus a map from
 * collection ID to collection metadata. Deleting the keyspace stamps a tombstone and empties the
 * map. Deleting a collection only tombstones that entry, which stays in the map.
 * containsCollection therefore treats tombstoned entries as absent, while getCollection still
 * returns them. The serializer writes the keyspace ID, the base state and then every collection in
 * turn.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class NimbusKeyspaceMetadata extends MetadataState {
	private Map<String, NimbusCollectionMetadata> collections;
	private String keySpaceID;

	/**
	 * Creates a new local keyspace whose vector starts with this replica's first entry, obtained
	 * through incClock.
	 */
	public NimbusKeyspaceMetadata(String keySpaceID, ReplicaID replicaID) {
		this.keySpaceID = keySpaceID;
		this.collections = new HashMap<>();
		incClock(replicaID);
	}

	/**
	 * Used by deserialization to rebuild a keyspace from its received tombstone and vector;
	 * collections are added afterwards.
	 */
	public NimbusKeyspaceMetadata(String keySpaceID, Timestamp tombstone, VersionVector vv) {
		super(tombstone, vv);
		this.keySpaceID = keySpaceID;
		this.collections = new HashMap<>();
	}

	/**
	 * Takes the other keyspace's tombstone, vector and collection map entries under a new ID. The
	 * collection objects and the vector are the same objects, not copies.
	 */
	public NimbusKeyspaceMetadata(String keySpaceID, NimbusKeyspaceMetadata otherKeySpace) {
		super(otherKeySpace.getTombstone(), otherKeySpace.getVersionVector());
		this.keySpaceID = keySpaceID;
		this.collections = new HashMap<>();

		collections.putAll(otherKeySpace.getCollections());
		this.vv = otherKeySpace.vv;
	}

	public String getKeySpaceID() {
		return keySpaceID;
	}

	public Map<String, NimbusCollectionMetadata> getCollections() {
		return collections;
	}

	/**
	 * Returns false both when the ID is unknown and when the collection is tombstoned.
	 */
	public boolean containsCollection(String collectionID) {
		NimbusCollectionMetadata collection = collections.get(collectionID);
		return collection != null && !collection.hasTombstone();
	}

	public NimbusCollectionMetadata getCollection(String collectionID) {
		return collections.get(collectionID);
	}

	public NimbusCollectionMetadata getMetadata(String collection) {
		return collections.get(collection);
	}

	/**
	 * Same pattern as the collection version: a repeated delete is a no-op, and otherwise the
	 * clock advances, the map is emptied and the new timestamp becomes the tombstone.
	 */
	@Override
	public void setTombstone(ReplicaID replicaID) {
		if(hasTombstone())
			return;
		
		Timestamp tombstone = incClock(replicaID);
		clear();
		setTombstone(tombstone);
	}

	/**
	 * Advances the clock before clearing the tombstone, so the recreated keyspace is versioned
	 * after its deletion.
	 */
	public void recreateKeySpace(ReplicaID replicaID) {
		incClock(replicaID);
		clearTombstone();
	}

	public void putCollection(String collectionID, NimbusCollectionMetadata metadata) {
		this.collections.put(collectionID, metadata);
	}

	public void replaceCollection(String collectionID, NimbusCollectionMetadata localCollection) {
		this.collections.replace(collectionID, localCollection);
	}

	/**
	 * Unknown IDs are ignored. Otherwise the collection's own clock advances, unless it is already
	 * tombstoned.
	 */
	public void removeCollection(ReplicaID replicaID, String collectionID) {
		NimbusCollectionMetadata collection = collections.get(collectionID);
		if (collection != null) {
			collection.setTombstone(replicaID);
		}
	}

	public static ISerializer<NimbusKeyspaceMetadata> serializer = new ISerializer<NimbusKeyspaceMetadata>() {
		@Override
		public void serialize(NimbusKeyspaceMetadata met, ByteBuf out) throws IOException {
			// The base state is written between the ID and the collections; deserialize reads it
			// inline in the same order.
			Utils.encodeUTF8(met.keySpaceID, out);

			MetadataState.serializer.serialize(met, out);

			out.writeInt(met.collections.size());
			for (NimbusCollectionMetadata collection : met.collections.values()) {
				NimbusCollectionMetadata.serializer.serialize(collection, out);
			}

		}

		@Override
		public NimbusKeyspaceMetadata deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
			String keySpaceID = Utils.decodeUTF8(in);

			Timestamp tombstone = (Timestamp) Timestamp.nullSerializer.deserialize(in);
			VersionVector vv = (VersionVector) VersionVector.serializer.deserialize(in);
			NimbusKeyspaceMetadata keySpace = new NimbusKeyspaceMetadata(keySpaceID, tombstone, vv);

			// Each collection is re-keyed by its own collection ID, so a duplicate ID in the
			// stream keeps only the last one read.
			int sizeKeyspaces = in.readInt();
			for (int i = 0; i < sizeKeyspaces; i++) {
				NimbusCollectionMetadata collection = (NimbusCollectionMetadata) NimbusCollectionMetadata.serializer
						.deserialize(in);
				keySpace.putCollection(collection.getCollectionID(), collection);
			}

			return keySpace;
		}

	};

	/**
	 * Empties only the map; the vector and tombstone are left as they are.
	 */
	private void clear() {
		this.collections.clear();
	}

}
