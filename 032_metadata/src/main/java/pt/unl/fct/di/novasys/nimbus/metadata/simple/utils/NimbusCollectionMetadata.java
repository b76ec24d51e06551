/*
 * Describes one collection: its creator, access settings, merge policy, owning keyspace and the
 * set of object keys it holds. Two clocks are kept apart: the inherited version vector versions
 * the collection itself (creation, deletion, recreation), while objectsVV is bumped each time a
 * key is added or removed. Deleting stamps a tombstone and empties the peer set, the key set and
 * objectsVV. Equality and hashing use only the collection ID.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.utils;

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
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMergePolicies;

public class NimbusCollectionMetadata extends MetadataState {
	private static final Logger logger = LogManager.getLogger(NimbusCollectionMetadata.class);

	private Peer creator;

	private NimbusMergePolicies policy;
	private boolean isPublic;
	private String collectionID;
	private String keySpaceID;
	private Set<Peer> allowedPeers;
	// All the objects' keys in the collection
	private Set<String> objectIDs;
	// Versions of objectIDs, separate from the vv of the metadata itself
	private VersionVector objectsVV;

	/**
	 * Stores every argument as given, sets included; the deserializer and copy use this
	 * constructor after building their own sets.
	 */
	public NimbusCollectionMetadata(String keySpaceID, String collectionID, Peer creator, boolean isPublic,
			Set<Peer> allowedPeers, NimbusMergePolicies policy, Set<String> objectIDs, Timestamp tombstone,
			VersionVector vv, VersionVector itemsVV) {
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
	 * Builds a new local collection. The implicit base constructor leaves no tombstone and an
	 * empty vector, which incClock then gives this replica's first entry.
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
		// Seeds this replica's object counter at -1, so the first added or removed key reads -1
		// and stamps 0.
		objectsVV.updateTs(new Timestamp(replicaID, -1));
		incClock(replicaID);
	}

	public int getNumberOfItems() {
		return objectIDs.size();
	}

	public Set<String> getObjectIDs() {
		return objectIDs;
	}

	public Peer getCreator() {
		return creator;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public Set<Peer> getAllowedPeers() {
		return allowedPeers;
	}

	public NimbusMergePolicies getPolicy() {
		return policy;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public VersionVector getObjectsVersionVector() {
		return objectsVV;
	}

	/**
	 * Only a real change to the key set advances objectsVV; adding a key that is already present
	 * changes nothing.
	 */
	public void addItem(ReplicaID replicaID, String key) {
		if (!objectIDs.contains(key)) {
			objectIDs.add(key);
			incObjectsVV(replicaID);
		}
	}

	/**
	 * Order matters: the clock is advanced first to get the deletion timestamp, then the contents
	 * are cleared, then the base overload stores the tombstone. Example: with entry 5, the
	 * tombstone becomes (replica, 6).
	 */
	@Override
	public void setTombstone(ReplicaID replicaID) {
		if (hasTombstone()) {
			return;
		}

		Timestamp tombstone = incClock(replicaID);
		clear();
		setTombstone(tombstone);
	}

	/**
	 * Advancing the clock before dropping the tombstone gives the revived collection a version
	 * after its deletion, e.g. tombstone (r, 6) is followed by entry 7.
	 */
	public void recreateCollection(ReplicaID replicaID) {
		incClock(replicaID);
		clearTombstone();
	}

	/*
	 * Copies the collection's fields except the clocks, so the tombstone and
	 * clocks of this collection object are not lost
	 */
	public void mergeCollection(NimbusCollectionMetadata otherMetadata) {
		this.allowedPeers = otherMetadata.allowedPeers;
		this.collectionID = otherMetadata.collectionID;
		this.creator = otherMetadata.creator;
		this.isPublic = otherMetadata.isPublic;
		this.objectIDs = otherMetadata.objectIDs;
		this.policy = otherMetadata.policy;
	}

	/**
	 * Like addItem, removing an absent key leaves objectsVV unchanged.
	 */
	public void removeItem(ReplicaID replicaID, String key) {
		if (objectIDs.contains(key)) {
			objectIDs.remove(key);
			incObjectsVV(replicaID);
		}
	}

	/**
	 * Keeps only local keys that also appear in the given set. Each dropped key bumps objectsVV
	 * once, so dropping three keys adds 3 to this replica's counter. Keys found only in the given
	 * set are not added.
	 */
	public void mergeRemovalsFromCollection(ReplicaID replicaID, Set<String> objectIds) {
		Iterator<String> it = this.objectIDs.iterator();
		while (it.hasNext()) {
			String objectID = it.next();
			if (!objectIds.contains(objectID)) {
				it.remove();
				incObjectsVV(replicaID);
			}
		}
	}

	/**
	 * Write order: creator, peer count and peers, key count and keys, public flag, policy,
	 * keyspace ID, collection ID, tombstone and vector, then objectsVV. deserialize must read in
	 * exactly this order.
	 */
	public static ISerializer<NimbusCollectionMetadata> serializer = new ISerializer<NimbusCollectionMetadata>() {

		@Override
		public void serialize(NimbusCollectionMetadata col, ByteBuf out) throws IOException {
			Peer.serializer.serialize(col.getCreator(), out);

			out.writeInt(col.getAllowedPeers().size());
			for (Peer peer : col.getAllowedPeers()) {
				Peer.serializer.serialize(peer, out);
			}

			out.writeInt(col.getObjectIDs().size());
			for (String key : col.getObjectIDs()) {
				Utils.encodeUTF8(key, out);
			}

			out.writeBoolean(col.isPublic());
			NimbusMergePolicies.serializer.serialize(col.getPolicy(), out);
			Utils.encodeUTF8(col.keySpaceID, out);
			Utils.encodeUTF8(col.collectionID, out);

			// MetadataState serializer
			MetadataState.serializer.serialize(col, out);
			
			VersionVector.serializer.serialize(col.objectsVV, out);
		}

		@Override
		public NimbusCollectionMetadata deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
			Peer creator = (Peer) Peer.serializer.deserialize(in);

			int sizePeers = in.readInt();
			Set<Peer> allowedPeers = new HashSet<>();
			for (int i = 0; i < sizePeers; i++) {
				allowedPeers.add((Peer) Peer.serializer.deserialize(in));
			}

			int sizeItems = in.readInt();
			Set<String> keys = new HashSet<>();
			for (int i = 0; i < sizeItems; i++) {
				keys.add(Utils.decodeUTF8(in));
			}

			boolean isPublic = in.readBoolean();

			NimbusMergePolicies policy = (NimbusMergePolicies) NimbusMergePolicies.serializer.deserialize(in);
			String keySpaceID = Utils.decodeUTF8(in);
			String collectionID = Utils.decodeUTF8(in);

			// Reads the base state's two fields inline, in the order MetadataState.serializer
			// writes them.
			Timestamp tombstone = (Timestamp) Timestamp.nullSerializer.deserialize(in);
			VersionVector vv = (VersionVector) VersionVector.serializer.deserialize(in);

			VersionVector objectsVV = (VersionVector) VersionVector.serializer.deserialize(in);
			
			NimbusCollectionMetadata collection = new NimbusCollectionMetadata(keySpaceID, collectionID, creator, isPublic,
					allowedPeers, policy, keys, tombstone, vv, objectsVV);

			return collection;
		}
	};

	/**
	 * Hashes by collection ID alone, consistent with equals, so two metadata objects for the same
	 * ID count as equal in sets and maps whatever their clocks or contents.
	 */
	@Override
	public int hashCode() {
		return collectionID.hashCode();
	}

	@Override
	public boolean equals(Object o) {

		if (o == this)
			return true;

		if (!(o instanceof NimbusCollectionMetadata))
			return false;

		NimbusCollectionMetadata c = (NimbusCollectionMetadata) o;
		return collectionID.equals(c.getCollectionID());

	}

	/**
	 * Builds a new collection under the given ID with fresh peer and key sets and copied vectors.
	 * The tombstone object itself is shared.
	 */
	public NimbusCollectionMetadata copy(String collectionID) {
		Set<Peer> copyPeers = new HashSet<>(this.getAllowedPeers());
		Set<String> copyIDs = new HashSet<>(this.getObjectIDs());
		return new NimbusCollectionMetadata(this.keySpaceID, collectionID, this.getCreator(), this.isPublic(),
				copyPeers, this.getPolicy(), copyIDs, this.getTombstone(), vv.copy(), objectsVV.copy());
	}

	/**
	 * Called only from setTombstone; it empties the sets and objectsVV in place, so any caller
	 * holding those sets sees them emptied as well.
	 */
	protected void clear() {
		this.allowedPeers.clear();
		this.objectIDs.clear();
		this.objectsVV.clear();
	}

	/**
	 * Same next-counter rule as incClock but applied to objectsVV, e.g. -1 becomes 0 and 0 becomes
	 * 1.
	 */
	private Timestamp incObjectsVV(ReplicaID replicaID) {
		Integer lastCount = this.objectsVV.getEntry(replicaID);
		Timestamp ts = new Timestamp(replicaID, lastCount + 1);
		this.objectsVV.updateTs(ts);
		return ts;
	}

	public String getKeySpaceID() {
		return keySpaceID;
	}
}
