/*
 * Maps string keys to multi-value registers: each key holds a set of value/timestamp pairs, and a
 * version vector records every timestamp this map has seen. put replaces a key's set with one pair
 * stamped by the replica clock, and delete is a put of null. Concurrent writes to one key survive
 * a merge side by side, because mergeDelta drops a local pair only when the other side's version
 * vector covers it and the other side no longer holds it. generateDelta ships whole per-key sets
 * plus the full version vector, and the serializer writes both, with a presence flag for null
 * values.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

public class DeltaMVMap extends DeltaBasedCRDT {

    public static final CRDTsTypes TYPE=CRDTsTypes.DMVMAP;

    private ConcurrentHashMap<String, Set<ValueTsPair<SerializableType>>> entries = new ConcurrentHashMap<>();
    /**
     * Holds every timestamp written or merged here; mergeDelta tests against it to tell new
     * incoming pairs from ones already seen and then overwritten.
     */
    private VersionVector vv = new VersionVector();

    public DeltaMVMap(ReplicaID replicaID) {
        super(TYPE, replicaID);
    }

    public DeltaMVMap(VVState state) {
        super(TYPE, state);
    }

    /**
     * The new set holds only the new pair, so every value held for the key before, including
     * concurrent ones merged in, is overwritten. The same set instance goes into both the delta
     * and this map. If vv already contains the fresh timestamp, nothing is written and the delta
     * stays empty.
     */
    public DeltaMVMap put(String key, SerializableType value) {
        var op = new DeltaMVMap(getReplicaID());
        Timestamp ts = state.incClock();
        if (this.vv.contains(ts))
            return op;

        Set<ValueTsPair<SerializableType>> set = ConcurrentHashMap.newKeySet();
        ValueTsPair<SerializableType> pair = new ValueTsPair<>(value, ts);
        set.add(pair);
        op.entries.put(key, set);
        op.vv.updateTs(ts);

        entries.put(key, set);
        vv.updateTs(ts);

        return op;
    }

    /**
     * An unknown key gives an empty set. A deleted key gives a set holding null, because delete
     * stores a pair with a null value.
     */
    public Set<SerializableType> get(String key) {
        Set<ValueTsPair<SerializableType>> setPair = this.entries.get(key);
        if (setPair == null)
            return new HashSet<>();
        Set<SerializableType> auxSet = new HashSet<>(setPair.size());
        setPair.forEach((p) -> auxSet.add(p.getValue()));
        return auxSet;
    }

    /**
     * Keeps the key with a null-valued pair instead of removing it from entries, so the delete
     * carries a timestamp that merges can compare.
     */
    public DeltaMVMap delete(String key) {
        return this.put(key, null);
    }

    /**
     * Copies every key's values into a new HashMap, so the iterator reflects the state at the time
     * of this call.
     */
    public Iterator<Map.Entry<String, Set<SerializableType>>> iterator() {
        Map<String, Set<SerializableType>> aux = new HashMap<>();
        this.entries.forEach((k, v) -> {
            aux.put(k, this.get(k));
        });
        return aux.entrySet().iterator();
    }

    @Override
    public DeltaMVMap generateDelta(VersionVector vv) {
        var delta = new DeltaMVMap(this.getReplicaID());

        // Always send VV because it will be needed when deciding if elements
        // must be removed
        for (Map.Entry<String, Set<ValueTsPair<SerializableType>>> entry : entries.entrySet()) {
            Set<ValueTsPair<SerializableType>> set = entry.getValue();
            // Check whether there is at least one element that is not contained by vv
            if (set.stream().anyMatch(t -> !vv.contains(t.getTs()))) {
                Set<ValueTsPair<SerializableType>> newSet = ConcurrentHashMap.newKeySet();
                newSet.addAll(set);
                delta.entries.put(entry.getKey(), newSet);
            }
        }
        delta.vv.updateVV(this.vv);
        return delta;
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT crdt) throws CRDTNotValidException {
        if (!(crdt instanceof DeltaMVMap))
            throw new CRDTNotValidException(crdt.getType().toString());
        var other = (DeltaMVMap) crdt;

        boolean changed = false;

        for (Map.Entry<String, Set<ValueTsPair<SerializableType>>> entry : other.entries.entrySet()) {
            String key = entry.getKey();
            Set<ValueTsPair<SerializableType>> otherValues = entry.getValue();
            // keptValues becomes the key's new set, and any local pair not added to it is gone
            // after the put below.
            Set<ValueTsPair<SerializableType>> keptValues = ConcurrentHashMap.newKeySet();

            Set<ValueTsPair<SerializableType>> localValues = this.entries.get(key);

            // If some value removed by other replica, remove it here too
            if (localValues != null) {

                for (ValueTsPair<SerializableType> localEntry : localValues) {
                    // A local pair stays if the other side has not seen its timestamp, as with a
                    // concurrent write, or still holds it. For example, local holds x at t1, and
                    // the other side's vv contains t1 while its set has only y at t2, which this
                    // vv lacks: x is dropped, y is added, and the key ends as {y}.
                    if (!other.vv.contains(localEntry.getTs()) || otherValues.stream().anyMatch((c) -> {
                        return c.getTs().isEqual(localEntry.getTs());
                    })) {
                        keptValues.add(new ValueTsPair<>(localEntry.getValue(), localEntry.getTs()));
                    } else {
                        changed = true;
                    }
                }

                for (ValueTsPair<SerializableType> otherEntry : otherValues) {
                    Timestamp ts = otherEntry.getTs();

                    state.mergeTs(ts);

                    // An incoming pair that this vv already covers was either kept by the loop
                    // above or overwritten here, so it is not added again.
                    if (!vv.contains(ts)) {
                        keptValues.add(new ValueTsPair<>(otherEntry.getValue(), ts));
                        changed = true;
                    }
                }
            } else {

                // With no local entry for the key, every incoming pair is taken without consulting
                // this vv.
                for (ValueTsPair<SerializableType> otherEntry : otherValues) {
                    Timestamp ts = otherEntry.getTs();

                    state.mergeTs(ts);

                    keptValues.add(new ValueTsPair<>(otherEntry.getValue(), ts));
                    changed = true;
                }

            }

            // Keys absent from the other map are not visited, so their local values stay as they
            // were.
            this.entries.put(key, keptValues);
        }
        // Updated only after every key is processed, since the loops above test incoming
        // timestamps against the vv as it stood before this merge.
        this.vv.updateVV(other.vv);

        return changed;
    }

    @Override
    public GenericCRDT copy() {
        // Like the other copies, this one shares the replica state, and the per-key sets are
        // shared with this map.
        var copy = new DeltaMVMap(this.getReplicaState());
        copy.entries.putAll(this.entries);
        copy.vv.updateVV(this.vv);
        return copy;
    }

    public static ISerializer<DeltaMVMap> serializer = new ISerializer<>() {

        @Override
        public void serialize(DeltaMVMap map, ByteBuf out) throws IOException {
            // Layout: replica id, type tag, version vector, key count, then per key the UTF-8 key,
            // its pair count and, for each pair, the flag, the optional DataTypes tag and value,
            // and the timestamp; deserialize reads in the same order.
            ReplicaID.serializer.serialize(map.getReplicaState().getReplicaID(), out);
            CRDTsTypes.serializer.serialize(map.getType(), out);
            VersionVector.serializer.serialize(map.vv, out);

            out.writeInt(map.entries.size());
            for (Map.Entry<String, Set<ValueTsPair<SerializableType>>> entry : map.entries.entrySet()) {
                String key = entry.getKey();
                Set<ValueTsPair<SerializableType>> set = entry.getValue();
                Utils.encodeUTF8(key, out);
                out.writeInt(set.size());
                for (ValueTsPair<SerializableType> pair : set) {
                    // A deleted key holds a null value, so a flag says whether a value follows.
                    out.writeBoolean(pair.getValue() != null);
                    if (pair.getValue() != null) {
                        DataTypes.serializer.serialize(pair.getValue().getDataType(), out);
                        pair.getValue().serialize(out);
                    }
                    Timestamp.serializer.serialize(pair.getTs(), out);
                }
            }
        }

        @Override
        public DeltaMVMap deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            if (type != TYPE)
                throw new CRDTNotValidException(type.toString());

            // Gets a replica state built from the sender's replica id.
            DeltaMVMap map = new DeltaMVMap(replicaID);

            VersionVector vv = VersionVector.serializer.deserialize(in);
            // The decoded vector replaces the fresh one, so the result's vv is exactly the one
            // that was written.
            map.vv = vv;

            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String key = Utils.decodeUTF8(in);
                int sizeSet = in.readInt();
                Set<ValueTsPair<SerializableType>> set = ConcurrentHashMap.newKeySet();

                for (int j = 0; j < sizeSet; j++) {
                    SerializableType value = null;
                    if (in.readBoolean()) {
                        DataTypes dataType = DataTypes.serializer.deserialize(in);
                        value = SerializableType.deserializeDataType(dataType, in);
                    }
                    Timestamp ts = Timestamp.serializer.deserialize(in);
                    ValueTsPair<SerializableType> pair = new ValueTsPair<>(value, ts);
                    set.add(pair);
                }
                map.entries.put(key, set);
            }
            return map;
        }
    };

    @Override
    public void serialize(ByteBuf in) throws IOException {
        DeltaMVMap.serializer.serialize(this, in);
    }
}
