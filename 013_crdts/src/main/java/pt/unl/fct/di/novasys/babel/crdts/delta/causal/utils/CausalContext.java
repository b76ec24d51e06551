/*
 * Tracks which update dots a replica has seen, using a version vector for contiguous counts and a
 * dot cloud for counts that arrive out of order. Dots enter the cloud through insertDot or merge,
 * and compact folds the ones that have become contiguous into the vector. makeDot issues the next
 * local dot by advancing the vector directly. The serializer writes the replica, the vector, then
 * the cloud size and its dots, and reads them back in that order.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringJoiner;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVContext;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * The causal context defines a mapping of causality along with a collection of
 * discrete concurrent events (optional)...
 **/
public class CausalContext extends VVContext {

	// dots not yet contiguous with the version vector
	protected Set<Timestamp> dotCloud; // - can be updated

	public CausalContext(ReplicaID replicaID) {
		super(replicaID);
		dotCloud = new HashSet<>();
	}

	public CausalContext(ReplicaID replicaID, Timestamp dot) {
		super(replicaID);
		dotCloud = new HashSet<>();
		this.dotCloud.add(dot);
	}

	/* CRDT auxiliary methods */

	public CausalContext copy() {
		CausalContext cc = new CausalContext(this.replicaID);
		cc.dotCloud.addAll(this.dotCloud);
		// The vector is copied rather than shared, so later updates to either context stay apart.
		// The cloud's timestamps are shared between the two.
		cc.vv = this.vv.copy();

		return cc;
	}

	public boolean hasNoEntries() {
		return this.dotCloud.isEmpty() && vv.hasNoEntries();
	}

	public Iterator<Timestamp> getDotCloud() {
		return this.dotCloud.iterator();
	}

	/**
	 * Returns true as soon as one of ctx's cloud dots is not covered here. Only when all of them
	 * are covered does the answer fall to the vector comparison.
	 */
	public boolean hasUnseenDots(CausalContext ctx) {
		Iterator<Timestamp> it = ctx.getDotCloud();

		while (it.hasNext())
			if (!this.contains(it.next()))
				return true;

		return this.vv.hasUnseenEntries(ctx.vv);
	}

	public boolean hasUnseenDots(VersionVector versionVector) {
		return this.vv.hasUnseenEntries(versionVector);
	}

	/**
	 * A dot counts as seen if its replica's vector entry reaches its count, or if it sits in the
	 * cloud. For example, entry 5 covers (r,3) and (r,5) but not (r,6).
	 */
	public boolean contains(Timestamp dot) {
		Integer count = this.getVV().getEntry(dot.getReplicaID());
		if (count != null && dot.getCount() <= count)
			return true;

		if (this.dotCloud.contains(dot))
			return true;

		return false;
	}

	// for CausalKernel - dot_kernel = replicaID x dot_ctx
	public Timestamp makeDot(final ReplicaID replicaID) {
		Integer count = this.getVVEntry(replicaID);
		Timestamp ts;
		// -1 marks a replica with no entry, so its first dot is 1, and an entry of 5 yields dot 6.
		// The vector is advanced at once, so contains already reports the new dot.
		if (count == -1)
			ts = new Timestamp(replicaID, 1);
		else
			ts = new Timestamp(replicaID, count + 1);
		this.getVV().updateTs(ts);
		
		return ts;
	}

	public void insertDot(Timestamp ts, boolean toCompact) {
		this.dotCloud.add(ts);

		if (toCompact)
			this.compact();
	}

	// NOTE: very important step - incorporate timestamps on vv
	public void compact() {
		boolean toCompact = true;
		// Passes repeat until one folds nothing, since folding a dot can make another contiguous.
		// With vector A:2 and cloud {A4, A3}, a pass may keep A4 and fold A3 to reach A:3; only
		// the next pass folds A4.
		do {
			toCompact = false;
			Iterator<Timestamp> it = this.dotCloud.iterator();
			while (it.hasNext()) {
				Timestamp dot = it.next();

				Integer countDC = dot.getCount();
				ReplicaID idDC = dot.getReplicaID();
				Integer countCC = this.vv.getEntry(dot.getReplicaID());

				// A dot extends the vector only when it is exactly one past the entry, or is 1
				// when the entry is -1. Dots at or below the entry are dropped, so reinserting a
				// seen dot leaves no trace.
				if ((countCC == -1 && countDC == 1) || countDC == countCC + 1) {
					this.vv.updateTs(new Timestamp(idDC, countDC));
					toCompact = true;

					// remove mapping from dot cloud
					it.remove();

				} else if (countDC <= countCC) { // Guarantees the idempotence
					// remove mapping from dot cloud
					it.remove();
				}
			}
		} while (toCompact);
	}

	@Override
	public String toString() {
		StringJoiner appender = new StringJoiner(" ");
		appender.add("DC: ");
		for (Timestamp ts : dotCloud)
			appender.add(ts.toString());
		appender.add("\nVV: ");
		appender.add(vv.toString());
		return appender.toString();
	}

	public void set(CausalContext c) {
		// Takes c's cloud and vector by reference, so afterwards both contexts mutate the same
		// objects.
		this.dotCloud = c.dotCloud;
		this.vv = c.vv;
	}

    public void merge(CausalContext o) {
        // The vector is merged first so that the single compact at the end drops incoming dots it
        // already covers.
        vv.updateVV(o.vv);
        for (Timestamp dot : o.dotCloud)
            insertDot(dot, false);
        compact();
    }

    public static ISerializer<CausalContext> serializer = new ISerializer<CausalContext>() {
        @Override
        public void serialize(CausalContext cc, ByteBuf out) throws IOException {
            ReplicaID.serializer.serialize(cc.getReplicaID(), out);
            VersionVector.serializer.serialize(cc.getVV(), out);

            out.writeInt(cc.dotCloud.size());
            for(Timestamp ts : cc.dotCloud) {
                Timestamp.serializer.serialize(ts, out);
            }
        }

        @Override
        public CausalContext deserialize(ByteBuf in) throws IOException {

            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            VersionVector vv = VersionVector.serializer.deserialize(in);

            int size = in.readInt();
            Set<Timestamp> set = new HashSet<>();
            for(int i = 0; i < size; i++) {
                set.add(Timestamp.serializer.deserialize(in));
            }

            var cc = new CausalContext(replicaID);
            cc.vv = vv;
            cc.dotCloud = set;

            return cc;
        }
    };

}
