/*
 * Keeps a last-writer-wins map from string keys to serializable values, and records beside each
 * value the timestamp that set it. put ticks the replica clock, stores the value when the new
 * timestamp beats the stored one, and returns the change as a one-entry map. delete is a put of
 * null, which leaves the key in place as a timestamped tombstone. generateDelta gathers the
 * entries a version vector lacks, and mergeDelta applies such a map entry by entry, so writes and
 * deletions spread the same way. serializer encodes a map, tombstones included, and decodes it
 * back.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ValueTsPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaLWWMap extends DeltaBasedCRDT {

    /**
     * Written first on the wire and required on reading; any other tag makes deserialize throw.
     */
    private static final CRDTsTypes TYPE = CRDTsTypes.DLWWMAP;

    /**
     * For each key, the winning value and its timestamp; a null value marks a deleted key.
     */
    private ConcurrentMap<String, ValueTsPair<SerializableType>> entries;

    public DeltaLWWMap(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.entries = new ConcurrentHashMap<>();
    }

    public DeltaLWWMap(VVState state) {
        super(TYPE, state);
        this.entries = new ConcurrentHashMap<>();
    }

    /**
     * Each initial value goes through put, so each one takes its own clock tick, in the map's
     * iteration order; the ops that put returns are dropped.
     */
    public DeltaLWWMap(ReplicaID replicaID, Map<String, SerializableType> initialValues) {
        super(TYPE, replicaID);
        this.entries = new ConcurrentHashMap<>();
        for(Map.Entry<String, SerializableType> element : initialValues.entrySet())
            this.put(element.getKey(), element.getValue());
    }

    /**
     * Same as the replica-ID form, but the map starts from existing clock state before the initial
     * puts tick it.
     */
    public DeltaLWWMap(VVState state, Map<String, SerializableType> initialValues) {
        super(TYPE, state);
        this.entries = new ConcurrentHashMap<>();
        for(Map.Entry<String, SerializableType> element : initialValues.entrySet())
            this.put(element.getKey(), element.getValue());
    }

    /**
     * Built over this map's state through the VVState constructor; putAll shares the same pair
     * objects, so only the key-to-pair map is new.
     */
    @Override
    public GenericCRDT copy() {
        DeltaLWWMap copy = new DeltaLWWMap(this.state);
        copy.entries.putAll(this.entries);
        return copy;
    }

    /**
     * The clock ticks before the comparison; when the stored timestamp is not smaller, nothing
     * changes and the returned op is empty. Otherwise this map and the op share one pair object.
     */
    public DeltaLWWMap put(String key, SerializableType value) {
        DeltaLWWMap op = new DeltaLWWMap(this.state.getReplicaID());
        ValueTsPair<SerializableType> myPair = this.entries.get(key);
        Timestamp currentTs = this.state.incClock();
        if (myPair == null || myPair.getTs().isSmaller(currentTs)) {
            ValueTsPair<SerializableType> pair = new ValueTsPair<>(value, currentTs);
            this.entries.put(key, pair);
            op.entries.put(key, pair);
        }
        return op;
    }

    /**
     * Returns null for a key that was never written and for a deleted key alike.
     */
    public SerializableType get(String key) {
        ValueTsPair<SerializableType> myPair = this.entries.get(key);
        return myPair == null ? null : myPair.getValue();
    }

    /**
     * Deletion stores null under a fresh timestamp instead of removing the key, so the tombstone
     * beats older writes in mergeDelta and travels through generateDelta like any other entry.
     */
    public DeltaLWWMap delete(String key) {
        return this.put(key, null);
    }

    /**
     * Deleted keys are filtered out. The list is filled before the iterator is returned, so later
     * writes are not seen and removing through it does not touch the map.
     */
    public Iterator<Map.Entry<String, SerializableType>> iterator() {

        List<Map.Entry<String, SerializableType>> auxMap = new LinkedList<>();

        this.entries.entrySet().stream()
                .filter(p -> p.getValue() != null && p.getValue().getValue() != null)
                .forEach(p -> auxMap.add(new AbstractMap.SimpleEntry<>(p.getKey(), p.getValue().getValue())));

        return auxMap.iterator();
    }

    /**
     * Returns copies, made through pair.copy(), of the entries whose timestamp vv lacks,
     * tombstones included; an empty vv yields every entry.
     */
    @Override
    public DeltaLWWMap generateDelta(VersionVector vv) {
        DeltaLWWMap delta = new DeltaLWWMap(this.state.getReplicaID());
        for(Map.Entry<String, ValueTsPair<SerializableType>> entry : this.entries.entrySet()) {
            ValueTsPair<SerializableType> pair = entry.getValue();
            if(!vv.contains(pair.getTs()))
                delta.entries.put(entry.getKey(), pair.copy());
        }
        return delta;
    }

    /**
     * Rejects anything other than this class with CRDTNotValidException.
     */
    @Override
    public boolean mergeDelta(DeltaBasedCRDT crdt) throws CRDTNotValidException {
        if(!(crdt instanceof DeltaLWWMap delta))
            throw new CRDTNotValidException(crdt.getType().toString());

        boolean changed = false;
        for(Map.Entry<String, ValueTsPair<SerializableType>> entry : delta.entries.entrySet()) {
            String key = entry.getKey();
            ValueTsPair<SerializableType> otherPair = entry.getValue();
            Timestamp otherTs = otherPair.getTs();
            ValueTsPair<SerializableType> myPair = this.entries.get(key);
            // Every timestamp of the delta is recorded, whichever replica made it.
            this.state.mergeTs(otherPair.getTs());
            // The delta's pair is taken when the key is missing here or the stored timestamp is
            // strictly smaller, so ties keep the local pair. For example, a newer tombstone
            // replaces a live value and the method returns true.
            if(myPair == null || myPair.getTs().isSmaller(otherTs)) {
                this.entries.put(key, otherPair.copy());
                changed = true;
            }
        }
        return changed;
    }

    public static ISerializer<DeltaLWWMap> serializer = new ISerializer<>() {

        @Override
        public void serialize(DeltaLWWMap map, ByteBuf out) throws IOException {
            // Wire layout: type tag, replica ID, entry count as int, then for each entry a UTF-8
            // key, whether a value follows (a deleted key holds none), the value's DataTypes tag, the
            // value and its timestamp.
            CRDTsTypes.serializer.serialize(map.getType(), out);
            ReplicaID.serializer.serialize(map.getReplicaState().getReplicaID(), out);
            out.writeInt(map.entries.entrySet().size());
            for(Map.Entry<String, ValueTsPair<SerializableType>> entry : map.entries.entrySet()) {
                String key = entry.getKey();
                ValueTsPair<SerializableType> pair = entry.getValue();
                Utils.encodeUTF8(key, out);
                // The flag lets a deleted key travel with its timestamp, so its tombstone still
                // wins against older values on the receiving side.
                out.writeBoolean(pair.getValue() != null);
                if (pair.getValue() != null) {
                    // A DataTypes tag is written before the value because a string key carries no
                    // type that the reader could use.
                    DataTypes.serializer.serialize(pair.getValue().getDataType(), out);
                    pair.getValue().serialize(out);
                }
                Timestamp.serializer.serialize(pair.getTs(), out);
            }
        }

        @Override
        public DeltaLWWMap deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            // The tag and the replica ID are both read before this check, so a wrong tag still
            // consumes them.
            if(type != TYPE)
                throw new CRDTNotValidException(type.toString());

            DeltaLWWMap map = new DeltaLWWMap(replicaID);

            ConcurrentMap<String, ValueTsPair<SerializableType>> entries = new ConcurrentHashMap<>();
            int sizeMap = in.readInt();
            for(int i = 0; i < sizeMap; i++) {
                String key = Utils.decodeUTF8(in);
                SerializableType value = null;
                // A false flag leaves value null, which rebuilds the tombstone with its timestamp.
                if (in.readBoolean()) {
                    DataTypes dataType = DataTypes.serializer.deserialize(in);
                    value = SerializableType.deserializeDataType(dataType, in);
                }
                Timestamp ts = Timestamp.serializer.deserialize(in);
                ValueTsPair<SerializableType> pair = new ValueTsPair<>(value, ts);
                entries.put(key, pair);
            }
            // Entries are collected in a local map and put in place whole once all of them have
            // been read.
            map.entries = entries;
            return map;
        }
    };

    /**
     * Writes this map through the static serializer, using the buffer passed in as the output.
     */
    @Override
    public void serialize(ByteBuf in) throws IOException {
        DeltaLWWMap.serializer.serialize(this, in);
    }

}
