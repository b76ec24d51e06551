/*
 * Keeps operations in MapDB, with one disk-backed hash map per collection named after the keyspace
 * and collection and keyed by the operation id's bytes. Each map is opened lazily on the first add
 * and cached in collectionOpMaps. Lookups on a collection not yet cached return null or an empty
 * list. Each write commits the shared database at once.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.keyspace;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mapdb.DB;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;

import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.MapStorageDB;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class OperationStore {
	/**
	 * In-memory cache of opened maps. A collection absent here is treated as having no stored
	 * operations, even if its named map exists in the database.
	 */
	private final Map<String, HTreeMap<byte[], Operation>> collectionOpMaps = new HashMap<>();

	/**
	 * Reuses the Operation network serializer through a Netty buffer for the on-disk form.
	 */
	private static final Serializer<Operation> OPERATION_SERIALIZER = new Serializer<>() {
		@Override
		public void serialize(@NotNull DataOutput2 dataOutput2, @NotNull Operation operation) throws IOException {
			ByteBuf buf = Unpooled.buffer();
			Operation.serializer.serialize(operation, buf);
			dataOutput2.write(buf.array());
		}

		@Override
		public Operation deserialize(@NotNull DataInput2 dataInput2, int available) throws IOException {
			ByteBuf buf = Unpooled.wrappedBuffer(dataInput2.internalByteArray());
			return Operation.serializer.deserialize(buf);
		}
	};

	private final DB db = MapStorageDB.getInstance();
	private final String keyspaceName;

	public OperationStore(String keyspaceName) {
		this.keyspaceName = keyspaceName;
	}

	public boolean contains(String collection, Bytes opId) {
		HTreeMap<byte[], Operation> collOps = collectionOpMaps.get(collection);
		// The byte-array key is matched by content through the BYTE_ARRAY key serializer.
		return collOps != null && collOps.containsKey(opId.array());
	}

	public void removeCollectionOps(String collection) {
		// Removes the map from the cache and empties it. The named map stays in the database, so a
		// later add reopens it by the same name.
		HTreeMap<byte[], Operation> hmap = collectionOpMaps.remove(collection);
		if (hmap != null)
			hmap.clear();
		db.commit();
	}

	private String collectionMapName(String collection) {
		// For example, keyspace "ks" and collection "c" give "O_ks_c", which keeps keyspaces apart
		// in the shared database.
		return String.format("O_%s_%s", keyspaceName, collection);
	}

	public void addOperation(Operation operation) {
		// Opens or creates the collection's map on first use, then stores the operation under its
		// id, replacing any earlier entry with that id.
		collectionOpMaps.computeIfAbsent(
        		operation.getCollection(),
        		k -> db.hashMap(collectionMapName(operation.getCollection()))
					.keySerializer(Serializer.BYTE_ARRAY)
					.valueSerializer(OPERATION_SERIALIZER)
					.createOrOpen()
			).put(operation.getId().array(), operation);
		db.commit();
	}

	public Operation getOperation(String collection, Bytes id) {
		HTreeMap<byte[], Operation> collOps = collectionOpMaps.get(collection);
		return collOps == null ? null : collOps.get(id.array());
	}

	public Collection<Operation> collectionOperations(String collection) {
		HTreeMap<byte[], Operation> hmap = collectionOpMaps.get(collection);
		return hmap == null ? Collections.emptyList() : hmap.values();
	}
}
