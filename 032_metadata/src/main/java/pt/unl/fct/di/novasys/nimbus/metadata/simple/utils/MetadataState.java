/*
 * Holds the clock state shared by keyspace and collection metadata: a version vector plus an
 * optional tombstone timestamp marking deletion. Subclasses advance the vector through incClock,
 * and setTombstone(ReplicaID) stamps the deletion with that new clock value. The
 * setTombstone(Timestamp) overload installs a tombstone received from elsewhere and folds its
 * timestamp into the vector. The serializer writes the nullable tombstone and then the vector.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class MetadataState {

	private Timestamp tombstone;
	public VersionVector vv;

	public MetadataState() {
		this.tombstone = null;
		this.vv = new VersionVector();
	}

	public MetadataState(Timestamp tombstone) {
		this.tombstone = tombstone;
		this.vv = new VersionVector();
	}

	public MetadataState(Timestamp tombstone, VersionVector vv) {
		this.tombstone = tombstone;
		this.vv = vv;
	}

	public MetadataState(VersionVector vv) {
		this.tombstone = null;
		this.vv = vv;
	}

	public VersionVector getVersionVector() {
		return vv;
	}

	public Timestamp getTombstone() {
		return tombstone;
	}

	public boolean hasTombstone() {
		return tombstone != null;
	}

	/**
	 * Reads this replica's current counter and stamps the next one, e.g. an entry of 3 yields
	 * (replica, 4), which is both recorded in the vector and returned so callers can use it as a
	 * tombstone.
	 */
	protected Timestamp incClock(ReplicaID replicaID) {
		Integer lastCount = this.vv.getEntry(replicaID);
		Timestamp ts = new Timestamp(replicaID, lastCount + 1);
		this.vv.updateTs(ts);
		return ts;
	}

	/**
	 * Returns early if a tombstone already exists, so a repeated delete neither moves the clock
	 * nor replaces the original deletion timestamp.
	 */
	public void setTombstone(ReplicaID replicaID) {
		if (hasTombstone()) {
			return;
		}

		Timestamp tombstone = incClock(replicaID);
		this.tombstone = tombstone;
	}
	/**
	 * Records the timestamp in the vector before setting it, so the vector always covers the
	 * tombstone's own timestamp.
	 */
	public void setTombstone(Timestamp ts) {
		getVersionVector().updateTs(ts);
		this.tombstone = ts;
	}

	public void clearTombstone() {
		this.tombstone = null;
	}

	/**
	 * Field order is tombstone, then vector; subclasses rely on this order when they read the two
	 * fields inline instead of calling deserialize.
	 */
	public static ISerializer<MetadataState> serializer = new ISerializer<MetadataState>() {

		@Override
		public void serialize(MetadataState col, ByteBuf out) throws IOException {
			Timestamp.nullSerializer.serialize(col.tombstone, out);
			VersionVector.serializer.serialize(col.vv, out);
		}

		@Override
		public MetadataState deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
			Timestamp tombstone = (Timestamp) Timestamp.nullSerializer.deserialize(in);
			VersionVector vv = (VersionVector) VersionVector.serializer.deserialize(in);
			MetadataState metadata = new MetadataState(tombstone, vv);
			return metadata;
		}

	};

}
