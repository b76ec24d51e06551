package pt.unl.fct.di.novasys.babel.crdts.utils.ordering;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Map.Entry;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Class that represents a version vector.
 */
public class VersionVector implements Cloneable {

    /**
     * Counts start at 0. An absent replica reads as one below this, -1, so any real count exceeds
     * it.
     */
    private static final int MIN_ENTRY_VALUE = 0;

    protected ConcurrentMap<ReplicaID, Integer> entries;

    public VersionVector() {
        this.entries = new ConcurrentHashMap<>();
    }

    /**
     * Copies entries into a new map, so later updates on either vector do not affect the other.
     */
    public VersionVector(VersionVector vv) {
        this.entries = new ConcurrentHashMap<>();
        this.entries.putAll(vv.entries);
    }

    /**
     * Keeps the given map itself rather than copying it.
     */
    public VersionVector(ConcurrentMap<ReplicaID, Integer> entries) {
        this.entries = entries;
    }

    public Integer getEntry(ReplicaID replicaID) {
        Integer clock = entries.get(replicaID);
        // Absent entries read as -1. This differs from contains, which treats them as not present.
        return clock != null ? clock.intValue() : MIN_ENTRY_VALUE - 1;
    }

    public Integer max() {
        OptionalInt op = this.entries.values().stream().mapToInt(Integer::intValue).max();
        // An empty vector reports 0, the same as a vector whose largest count is 0.
        return op.isPresent() ? op.getAsInt() : MIN_ENTRY_VALUE;
    }

    /**
     * Returns true if the version vector contains the timestamp.
     */
    public boolean contains(Timestamp ts) {
        Integer count = entries.get(ts.getReplicaID());
        // A replica with no entry never contains any timestamp, even one with a negative count.
        return count == null ? false : count >= ts.getCount();
    }

    /**
     * Updates the version vector with the given timestamp.
     * If the version vector contains the timestamp, it will not be updated.
     */
    public void updateTs(Timestamp ts) {
        Integer count = entries.get(ts.getReplicaID());
        // Entries only grow. A smaller or equal count leaves the vector unchanged, so replays and
        // duplicates are harmless.
        if (count == null || count < ts.getCount())
            entries.put(ts.getReplicaID(), ts.getCount());
    }

    /**
     * Performs the union of two version vectors.
     */
    public void updateVV(VersionVector vv) {
        // Takes the per-replica maximum. For example, {A:2,B:1} merged with {A:1,C:3} gives
        // {A:2,B:1,C:3}.
        for (Entry<ReplicaID, Integer> entry : vv.entries.entrySet()) {
            Integer myCount = this.getEntry(entry.getKey());
            if (myCount < entry.getValue())
                entries.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Checks whether the given version vector has entries that this version vector has not seen.
     *
     * @return true if the given version vector has entries that this version vector has not seen, false otherwise
     */
    public boolean hasUnseenEntries(VersionVector vv) {
        for (Entry<ReplicaID, Integer> entry : vv.entries.entrySet()) {
            Integer thisCount = this.getEntry(entry.getKey());
            // Absent local entries read as -1, so any count of 0 or more on the other side counts
            // as unseen.
            if (entry.getValue() > thisCount)
                return true;
        }
        return false;
    }

    /**
     * Compare two version vectors, returns if the vector is smaller or equal than the other one.
     * The comparison is done by comparing the count of each timestamp, since each process must update
     * it's clock in an incremental fashion. Thus, if the count of each timestamp is smaller than the other,
     * the timestamp is smaller than the other.
     *
     * @return true if the vector is smaller or equal than the other, false otherwise
     */
    public boolean isVVSmallerOrEquals(VersionVector vv) {
        // Only this vector's keys are checked. Keys present only in the other vector cannot make
        // the result false.
        for (Entry<ReplicaID, Integer> entry: this.entries.entrySet()) {
            Integer otherCount = vv.getEntry(entry.getKey());
            if (entry.getValue() > otherCount)
                return false;
        }
        return true;
    }

    /**
     * Compare two version vectors, returns if the vector is smaller than the other one.
     * The comparison is done by comparing the count of each timestamp, since each process must update
     * it's clock in an incremental fashion. Thus, if the count of each timestamp is smaller than the other,
     * the timestamp is smaller than the other.
     *
     * @return true if the vector is smaller than the other, false otherwise
     */
    public boolean isVVSmaller(VersionVector vv) {
        // Starts false when the other vector has keys this one lacks, so it is then ahead there.
        boolean isEqual = this.entries.keySet().containsAll(vv.entries.keySet());
        for (Entry<ReplicaID, Integer> entry: this.entries.entrySet()) {
            Integer otherCount = vv.getEntry(entry.getKey());
            if (entry.getValue() > otherCount)
                return false;
            // Stays true only while every checked entry matches exactly. Any strictly smaller
            // entry makes the result "smaller".
            isEqual = isEqual && entry.getValue().intValue() == otherCount.intValue();
        }
        return !isEqual;
    }

    /**
     * Compare two version vectors, returns if the vector is greater or equal than the other one.
     * The comparison is done by comparing the count of each timestamp, since each process must update
     * it's clock in an incremental fashion. Thus, if the count of each timestamp is greater than the other,
     * the timestamp is greater than the other.
     *
     * @return true if the vector is greater or equal than the other, false otherwise
     */
    public boolean isVVGreaterOrEquals(VersionVector vv) {
        // Only the other vector's keys are checked. Extra local keys do not affect the result.
        for (Entry<ReplicaID, Integer> entry: vv.entries.entrySet()) {
            Integer myCount = this.getEntry(entry.getKey());
            if (myCount < entry.getValue())
                return false;
        }
        return true;
    }

    /**
     * Compare two version vectors, returns if the vector is greater than the other one.
     * The comparison is done by comparing the count of each timestamp, since each process must update
     * it's clock in an incremental fashion. Thus, if the count of each timestamp is greater than the other,
     * the timestamp is greater than the other.
     *
     * @return true if the vector is greater than the other, false otherwise
     */
    public boolean isVVGreater(VersionVector vv) {
        // Starts false when this vector has keys the other lacks, so this one is then ahead there.
        boolean isEqual = vv.entries.keySet().containsAll(this.entries.keySet());
        for (Entry<ReplicaID, Integer> entry: vv.entries.entrySet()) {
            Integer myCount = this.getEntry(entry.getKey());
            if (myCount < entry.getValue())
                return false;
            isEqual = isEqual && myCount.intValue() == entry.getValue().intValue();
        }
        return !isEqual;
    }

    /**
     * Compare two version vectors, returns if they are concurrent.
     * The vectors are concurrent if they have timestamps smaller and larger than the other one.
     *
     * @return true if the vector is concurrent with the other, false otherwise
     */
    public boolean isVVConcurrent(VersionVector vv) {
        // isLarger and isSmaller record whether some entry is ahead and some entry is behind.
        // Concurrency needs both.
        boolean isSmaller = false;
        boolean isLarger = false;

        for (Entry<ReplicaID, Integer> entry : this.entries.entrySet()) {
            ReplicaID key = entry.getKey();
            Integer myCount = entry.getValue();
            // Missing keys on the other side read as -1, so any local count is larger there.
            Integer otherCount = vv.getEntry(key);

            if (myCount > otherCount) {
                isLarger = true;
            } else if(myCount < otherCount) {
                isSmaller = true;
            }

            if (isLarger && isSmaller)
                return true;
        }
        // Keys held only by the other vector mean it is ahead there too. For example, {A:2}
        // against {A:1,B:0} is concurrent.
        if (isLarger && !this.entries.keySet().containsAll(vv.entries.keySet()))
            return true;

        return false;
    }

    /**
     * Goes through clone, which builds an independent map.
     */
    public VersionVector copy() {
        return (VersionVector) this.clone();
    }

    public void clear() {
        entries.clear();
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("[");
        for(Entry<ReplicaID, Integer> entry : this.entries.entrySet()) {
            str.append("("+entry.getKey().toString()+","+String.valueOf(entry.getValue())+"),");
        }
        str.append("]");
        return str.toString();
    }

    /**
     * Sums per-entry hashes, so the result is independent of iteration order and consistent with
     * map-based equals.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        for (Entry<ReplicaID, Integer> entry : this.entries.entrySet()) {
            ReplicaID key = entry.getKey();
            Integer myCount = entry.getValue();
            hashCode += key.hashCode() + myCount.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(!(o instanceof VersionVector)) return false;
        if(!this.entries.equals(((VersionVector) o).entries)) return false;
        return true;
    }

    public boolean hasNoEntries() {
        return entries.isEmpty();
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    /**
     * Wire format is a 4-byte entry count, then each replica followed by its 4-byte count.
     */
    public static ISerializer<VersionVector> serializer = new ISerializer<VersionVector>() {
        @Override
        public void serialize(VersionVector vv, ByteBuf out) throws IOException {
            int size = vv.entries.entrySet().size();
            out.writeInt(size);
            for (Entry<ReplicaID, Integer> entry : vv.entries.entrySet()) {
                ReplicaID.serializer.serialize(entry.getKey(), out);
                out.writeInt(entry.getValue());
            }
        }

        @Override
        public VersionVector deserialize(ByteBuf in) throws IOException {
            // The count is trusted as read. A wrong value desynchronizes or exhausts the buffer.
            int size = in.readInt();
            ConcurrentMap<ReplicaID, Integer> entries = new ConcurrentHashMap<>();
            for (int i = 0; i < size; i++) {
                ReplicaID replicaId = ReplicaID.serializer.deserialize(in);
                Integer count = in.readInt();
                entries.put(replicaId, count);
            }
            return new VersionVector(entries);
        }
    };

    @Override
    public Object clone() {
        // Rebuilds entries through updateTs into a new map, so the clone shares no map with this
        // vector.
        VersionVector vv = new VersionVector();
        for(Entry<ReplicaID, Integer> entry : this.entries.entrySet()) {
            ReplicaID replicaID = entry.getKey();
            int count = entry.getValue().intValue();
            Timestamp ts = new Timestamp(replicaID, count);
            vv.updateTs(ts);
        }
        return vv;
    }
}
