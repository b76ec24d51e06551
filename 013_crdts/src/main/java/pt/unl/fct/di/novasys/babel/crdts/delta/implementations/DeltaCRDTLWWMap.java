/*
 * Keeps a last-writer-wins map from typed keys to nested CRDT values, and each value carries the
 * timestamp of the write that set it. Local writes go through put, which ticks the replica clock
 * and returns a one-entry map that can be shipped as a delta. generateDelta picks out the entries
 * that a version vector has not yet seen. mergeDelta folds such a map into this one, keeping the
 * newer timestamp for each key. The entries map and the clock held in state are shared by all of
 * these, and serializer turns a map into bytes and back.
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
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.ValueTsPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaCRDTLWWMap extends DeltaBasedCRDT {

    /**
     * Written first by the serializer and checked again on reading, so a stream carrying any other
     * tag is refused.
     */
    private static final CRDTsTypes TYPE = CRDTsTypes.DLWWMAPCRDT;

    /**
     * Holds, for each key, the winning value together with its timestamp; a pair is replaced whole
     * on a newer write and this class never changes a pair in place.
     */
    private ConcurrentMap<CRDTTypeKeyPair, ValueTsPair<GenericCRDT>> entries;

    /**
     * Starts an empty map with fresh clock state for the given replica; put and both delta
     * builders use this to make the maps they return.
     */
    public DeltaCRDTLWWMap(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.entries = new ConcurrentHashMap<>();
    }

    public DeltaCRDTLWWMap(VVState state) {
        super(TYPE, state);
        this.entries = new ConcurrentHashMap<>();
    }

    /**
     * The clock is ticked before the comparison, so the fresh timestamp is checked against the
     * stored one; when the stored one is not smaller, this map is left alone and the returned op
     * is empty. The same pair object goes into this map and into the op.
     */
    public DeltaCRDTLWWMap put(CRDTTypeKeyPair key, GenericCRDT crdt) {
        DeltaCRDTLWWMap op = new DeltaCRDTLWWMap(this.state.getReplicaID());
        ValueTsPair<GenericCRDT> myPair = this.entries.get(key);
        Timestamp currentTs = this.state.incClock();
        if (myPair == null || myPair.getTs().isSmaller(currentTs)) {
            ValueTsPair<GenericCRDT> pair = new ValueTsPair<>(crdt, currentTs);
            this.entries.put(key, pair);
            op.entries.put(key, pair);
        }
        return op;
    }

    /**
     * Returns null both for an absent key and for a key whose stored value is null.
     */
    public GenericCRDT get(CRDTTypeKeyPair key) {
        ValueTsPair<GenericCRDT> myPair = this.entries.get(key);
        return myPair == null ? null : myPair.getValue();
    }

    /**
     * The non-null entries are first copied into a list, so the iterator is a snapshot: later
     * writes do not show in it, and removing through it leaves the map untouched.
     */
    public Iterator<Map.Entry<CRDTTypeKeyPair, GenericCRDT>> iterator() {

        List<Map.Entry<CRDTTypeKeyPair, GenericCRDT>> auxMap = new LinkedList<>();

        this.entries.entrySet().stream()
                .filter(p -> p.getValue() != null && p.getValue().getValue() != null)
                .forEach(p -> auxMap.add(new AbstractMap.SimpleEntry<>(p.getKey(), p.getValue().getValue())));

        return auxMap.iterator();
    }

    /**
     * The copy is built over this map's state through the VVState constructor and receives the
     * same pair objects, because putAll copies references; only the key-to-pair map is new.
     */
    @Override
    public GenericCRDT copy() {
        DeltaCRDTLWWMap copy = new DeltaCRDTLWWMap(this.state);
        copy.entries.putAll(this.entries);
        return copy;
    }

    @Override
    public void serialize(ByteBuf in) throws IOException {
        serializer.serialize(this, in);
    }

    /**
     * Collects every entry whose timestamp vv does not contain, each one copied through
     * pair.copy(). An empty vv yields every entry, and a vv that holds every stored timestamp
     * yields an empty map.
     */
    @Override
    public DeltaCRDTLWWMap generateDelta(VersionVector vv) {
        DeltaCRDTLWWMap delta = new DeltaCRDTLWWMap(this.state.getReplicaID());
        for(Map.Entry<CRDTTypeKeyPair, ValueTsPair<GenericCRDT>> entry : this.entries.entrySet()) {
            ValueTsPair<GenericCRDT> pair = entry.getValue();
            if(!vv.contains(pair.getTs()))
                delta.entries.put(entry.getKey(), pair.copy());
        }
        return delta;
    }

    /**
     * Works like generateDelta(vv), but also skips keys whose CRDT type is not of the given
     * flavor, so that one flavor of nested value can be shipped at a time.
     */
    public DeltaCRDTLWWMap generateDelta(VersionVector vv, CRDTsTypes.FLAVOR flavor) {
        DeltaCRDTLWWMap delta = new DeltaCRDTLWWMap(this.state.getReplicaID());
        for(Map.Entry<CRDTTypeKeyPair, ValueTsPair<GenericCRDT>> entry : this.entries.entrySet()) {
            CRDTTypeKeyPair key = entry.getKey();
            if(!key.getType().isOfFlavor(flavor))
                continue;
            ValueTsPair<GenericCRDT> pair = entry.getValue();
            if(!vv.contains(pair.getTs()))
                delta.entries.put(entry.getKey(), pair.copy());
        }
        return delta;
    }

    /**
     * Anything other than this class is rejected with CRDTNotValidException.
     */
    @Override
    public boolean mergeDelta(DeltaBasedCRDT crdt) {
        if(!(crdt instanceof DeltaCRDTLWWMap delta))
            throw new CRDTNotValidException(crdt.getType().toString());

        boolean changed = false;
        for(Map.Entry<CRDTTypeKeyPair, ValueTsPair<GenericCRDT>> entry : delta.entries.entrySet()) {
            CRDTTypeKeyPair key = entry.getKey();
            ValueTsPair<GenericCRDT> otherPair = entry.getValue();
            Timestamp otherTs = otherPair.getTs();
            ValueTsPair<GenericCRDT> myPair = this.entries.get(key);
            // Every timestamp of the delta is recorded, whichever replica made it.
            this.state.mergeTs(otherPair.getTs());
            // A key is taken from the delta only when it is absent here or its stored timestamp is
            // smaller; on equal timestamps the local pair stays. For example, a delta with one
            // newer and one older entry returns true.
            if(myPair == null || myPair.getTs().isSmaller(otherTs)) {
                this.entries.put(key, otherPair.copy());
                changed = true;
            }
        }
        return changed;
    }

    public static ISerializer<DeltaCRDTLWWMap> serializer = new ISerializer<>() {

        @Override
        public void serialize(DeltaCRDTLWWMap map, ByteBuf out) throws IOException {
            // Each entry is written as key, then the value's own bytes, then its timestamp; the
            // value has no tag of its own because the reader takes its type from the key.
            CRDTsTypes.serializer.serialize(map.getType(), out);
            ReplicaID.serializer.serialize(map.getReplicaState().getReplicaID(), out);
            out.writeInt(map.entries.entrySet().size());
            for(Map.Entry<CRDTTypeKeyPair, ValueTsPair<GenericCRDT>> entry : map.entries.entrySet()) {
                CRDTTypeKeyPair key = entry.getKey();
                ValueTsPair<GenericCRDT> pair = entry.getValue();
                key.serialize(out);
                pair.getValue().serialize(out);
                Timestamp.serializer.serialize(pair.getTs(), out);
            }
        }

        @Override
        public DeltaCRDTLWWMap deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            // The replica ID is read before the tag is checked, so both are consumed from the
            // buffer even when the tag is wrong.
            if(type != TYPE)
                throw new CRDTNotValidException(type.toString());

            DeltaCRDTLWWMap map = new DeltaCRDTLWWMap(replicaID);

            ConcurrentMap<CRDTTypeKeyPair, ValueTsPair<GenericCRDT>> entries = new ConcurrentHashMap<>();
            int sizeMap = in.readInt();
            for(int i = 0; i < sizeMap; i++) {
                CRDTTypeKeyPair key = CRDTTypeKeyPair.serializer.deserialize(in);
                // The key's CRDT type decides which deserializer reads the value, which matches
                // serialize writing the value with no separate tag.
                GenericCRDT crdt = GenericCRDT.deserializeDataType(key.getType(), in);
                Timestamp ts = Timestamp.serializer.deserialize(in);
                ValueTsPair<GenericCRDT> pair = new ValueTsPair<>(crdt, ts);
                entries.put(key, pair);
            }
            // Entries are gathered in a local map and swapped in whole only after every entry has
            // been read.
            map.entries = entries;
            return map;
        }
    };

}
