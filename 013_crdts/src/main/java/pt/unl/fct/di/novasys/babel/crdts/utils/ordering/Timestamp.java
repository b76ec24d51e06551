/*
 * Pairs a replica ID with an integer counter to label events. Timestamps are ordered first by
 * counter and then by replica ID to break ties. The comparison helpers, equals and max all rest on
 * compareTo. There are two serializers: one for non-null timestamps, and one that prefixes a
 * boolean flag so that null can cross the wire.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.ordering;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.network.ISerializer;

public class Timestamp implements Comparable<Timestamp> {

    private ReplicaID replicaID;
    private int counter;

    public Timestamp(ReplicaID replicaID, int counter) {
        this.replicaID = replicaID;
        this.counter = counter;
    }

    public Timestamp(ReplicaID replicaID) {
        this.replicaID = replicaID;
        this.counter = 0;
    }

    public int getCount() {
        return this.counter;
    }


    public ReplicaID getReplicaID() {
        return this.replicaID;
    }

    public boolean isSmaller(Timestamp ts){
        return this.compareTo(ts) < 0;
    }

    public boolean isSmallerOrEqual(Timestamp ts){
        return this.compareTo(ts) <= 0;
    }

    public boolean isBigger(Timestamp ts){
        return this.compareTo(ts) > 0;
    }

    public boolean isBiggerOrEqual(Timestamp ts){
        return this.compareTo(ts) >= 0;
    }

    public boolean isEqual(Timestamp ts) {
        return this.compareTo(ts) == 0;
    }

    /**
     * The copy gets its own counter but shares the ReplicaID reference.
     */
    public Timestamp copy(){
        return new Timestamp(this.replicaID, this.counter);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(!(o instanceof Timestamp)) return false;
        Timestamp otherTs = (Timestamp) o;
        // Equality means compareTo returns 0, the same rule used for ordering.
        return this.isEqual(otherTs);
    }

    @Override
    public int hashCode() {
        return this.replicaID.hashCode() + this.counter;
    }

    @Override
    public int compareTo(Timestamp o) {
        // The counter decides first: (B,3) is bigger than (A,2) whatever the IDs are. Only at
        // equal counters, as with (A,2) against (B,2), does the ReplicaID order decide.
        if(this.getCount() != o.getCount()) return Integer.compare(this.counter, o.counter);
        return this.getReplicaID().compareTo(o.getReplicaID());
    }

    @Override
    public String toString() {
        return "(" + this.getReplicaID().toString() + "," + this.getCount() + ")";
    }

    public static ISerializer<Timestamp> serializer = new ISerializer<Timestamp>() {
        @Override
        public void serialize(Timestamp ts, ByteBuf out) throws IOException {
            // Writes the replica first, then a four-byte counter; deserialize must read them in
            // this order.
            ReplicaID.serializer.serialize(ts.getReplicaID(), out); 
            out.writeInt(ts.getCount());
        }

        @Override
        public Timestamp deserialize(ByteBuf in) throws IOException {
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            int count = in.readInt();
            return new Timestamp(replicaID, count);
        }
    };

    public static ISerializer<Timestamp> nullSerializer = new ISerializer<Timestamp>() {
        @Override
        public void serialize(Timestamp ts, ByteBuf out) throws IOException {
            boolean hasTs = ts != null;
            // The flag comes first so that deserialize knows whether a replica and counter follow;
            // a null timestamp costs a single byte.
            out.writeBoolean(hasTs);
            if(hasTs) {
                ReplicaID.serializer.serialize(ts.getReplicaID(), out); 
                out.writeInt(ts.getCount());
            }
        }

        @Override
        public Timestamp deserialize(ByteBuf in) throws IOException {
            boolean hasTs = in.readBoolean();
            if(hasTs) {
                ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
                int count = in.readInt();
                return new Timestamp(replicaID, count);
            } else {
                return null;
            }
        }
    };

    /**
     * Null acts as the lowest value: max(null, t) is t, and max(null, null) is null.
     */
    public static Timestamp max(Timestamp ts1, Timestamp ts2) {
        if(ts1 == null) return ts2;
        if(ts2 == null) return ts1;
        // On a tie, ts1 is returned.
        return ts1.compareTo(ts2) >= 0 ? ts1 : ts2;
    }
}
