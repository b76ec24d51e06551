/*
 * Keeps a set of SerializableType elements as two maps from element to timestamp, one for adds and
 * one for removes, each storing the latest timestamp seen for that element. An element is a member
 * when it has an add timestamp and no remove timestamp that isBigger than it, a rule shared by
 * lookup and iterator. add and remove draw a new timestamp from the replica clock, update the
 * matching map and return a delta holding just that entry. generateDelta collects the entries a
 * version vector lacks, and mergeDelta folds a delta in element by element. The serializer writes
 * both maps with a type tag per element so deserialize can rebuild them.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VVState;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

public class DeltaLWWSet extends DeltaBasedCRDT {

    public static final CRDTsTypes TYPE=CRDTsTypes.DLWWSET;

    /**
     * No code here takes entries out of either map; a removal is recorded as a timestamp in
     * removeSet, so both maps only grow.
     */
    private ConcurrentMap<SerializableType, Timestamp> addSet = new ConcurrentHashMap<>();
    private ConcurrentMap<SerializableType, Timestamp> removeSet = new ConcurrentHashMap<>();

    public DeltaLWWSet(ReplicaID replicaID) {
        super(TYPE, replicaID);
    }

    public DeltaLWWSet(VVState state) {
        super(TYPE, state);
    }

    /**
     * Each initial element goes through add, so each gets its own clock timestamp and starts as a
     * member.
     */
    public DeltaLWWSet(ReplicaID replicaID, Set<SerializableType> initialValues) {
        super(TYPE, replicaID);

        for (SerializableType element : initialValues) {
            this.add(element);
        }
    }

    public DeltaLWWSet(VVState state, Set<SerializableType> initialValues) {
        super(TYPE, state);
        for (SerializableType element : initialValues) {
            this.add(element);
        }
    }

    /**
     * The delta is a fresh set that holds only this element's add entry, or nothing when the
     * stored add timestamp is not smaller than the new one. The clock is incremented in both
     * cases.
     */
    public DeltaLWWSet add(SerializableType element) {
        DeltaLWWSet delta = new DeltaLWWSet(this.getReplicaID());
        Timestamp ts = this.addSet.get(element);
        Timestamp currentTs = this.state.incClock();
        if (ts == null || ts.isSmaller(currentTs)) {
            addSet.put(element, currentTs);
            delta.addSet.put(element, currentTs);
        }
        return delta;
    }

    /**
     * Mirrors add on removeSet. Removing an element that was never added still stores a timestamp,
     * so any add whose timestamp this remove isBigger than stays hidden.
     */
    public DeltaLWWSet remove(SerializableType element) {
        DeltaLWWSet delta = new DeltaLWWSet(this.getReplicaID());
        Timestamp ts = this.removeSet.get(element);
        Timestamp currentTs = this.state.incClock();
        if (ts == null || ts.isSmaller(currentTs)) {
            removeSet.put(element, currentTs);
            delta.removeSet.put(element, currentTs);
        }
        return delta;
    }

    public boolean lookup(SerializableType element) {
        Timestamp tsAdd = this.addSet.get(element);
        if (tsAdd == null)
            return false;

        Timestamp tsRem = this.removeSet.get(element);
        // An add wins unless the remove timestamp isBigger than it. With an add at t1 and a remove
        // at t2, where t2 isBigger than t1, the element is absent; a later add at t3 that t2 is
        // not bigger than makes it present again.
        return tsRem == null || !tsRem.isBigger(tsAdd);
    }

    public Iterator<SerializableType> iterator() {
        // Builds a snapshot into a HashSet, so the returned iterator does not see later changes
        // and removing through it does not touch the CRDT.
        Set<SerializableType> elements = new HashSet<>();
        for (Map.Entry<SerializableType, Timestamp> pair : addSet.entrySet()) {
            SerializableType element = pair.getKey();
            Timestamp ts = pair.getValue();
            Timestamp tsRem = removeSet.get(element);
            if (tsRem == null || !tsRem.isBigger(ts))
                elements.add(element);
        }

        return elements.iterator();
    }

    @Override
    public DeltaLWWSet generateDelta(VersionVector vv) {
        DeltaLWWSet delta = new DeltaLWWSet(this.getReplicaID());

        for (Map.Entry<SerializableType, Timestamp> entry : addSet.entrySet()) {
            SerializableType element = entry.getKey();
            Timestamp ts = entry.getValue();
            // Add and remove entries are filtered separately, so a delta can carry a remove
            // without the matching add, or the reverse.
            if (!vv.contains(ts)) {
                delta.addSet.put(element, ts.copy());
            }
        }

        for (Map.Entry<SerializableType, Timestamp> entry : removeSet.entrySet()) {
            SerializableType element = entry.getKey();
            Timestamp ts = entry.getValue();
            if (!vv.contains(ts)) {
                delta.removeSet.put(element, ts.copy());
            }
        }

        return delta;
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT crdt) throws CRDTNotValidException {
        if (!(crdt instanceof DeltaLWWSet))
            throw new CRDTNotValidException(crdt.getType().toString());

        var delta = (DeltaLWWSet) crdt;

        boolean changed = false;

        // Every timestamp of both maps is recorded, whichever replica made it.
        for (Map.Entry<SerializableType, Timestamp> entry : delta.addSet.entrySet()) {
            SerializableType element = entry.getKey();
            Timestamp deltaTs = entry.getValue();
            this.state.mergeTs(deltaTs);
            // A new element is taken as it comes. For a known one the map keeps Timestamp.max of
            // both timestamps, and changed is set only when the local timestamp isSmaller than the
            // incoming one.
            Timestamp myTs = addSet.get(element);
            if (myTs == null) {
                addSet.put(element, deltaTs);
                changed = true;
            } else {
                if (myTs.isSmaller(deltaTs))
                    changed = true;
                addSet.put(element, Timestamp.max(myTs, deltaTs));
            }
        }

        // Remove entries merge by the same rule in their own map, so a newer remove never erases
        // the add timestamp that lookup compares against.
        for (Map.Entry<SerializableType, Timestamp> entry : delta.removeSet.entrySet()) {
            SerializableType element = entry.getKey();
            Timestamp deltaTs = entry.getValue();
            this.state.mergeTs(deltaTs);
            Timestamp myTs = removeSet.get(element);
            if (myTs == null) {
                removeSet.put(element, deltaTs);
                changed = true;
            } else {
                if (myTs.isSmaller(deltaTs))
                    changed = true;
                removeSet.put(element, Timestamp.max(myTs, deltaTs));
            }
        }

        return changed;
    }

    @Override
    public GenericCRDT copy() {
        // putAll fills new ConcurrentHashMaps, so later puts on the copy and on this set stay
        // apart, while the element and Timestamp objects are the same instances.
        DeltaLWWSet copy = new DeltaLWWSet(state);
        copy.addSet.putAll(this.addSet);
        copy.removeSet.putAll(this.removeSet);
        return copy;
    }

    public static ISerializer<DeltaLWWSet> serializer = new ISerializer<>() {

        @Override
        public void serialize(DeltaLWWSet set, ByteBuf out) throws IOException {
            ReplicaID.serializer.serialize(set.getReplicaState().getReplicaID(), out);
            CRDTsTypes.serializer.serialize(set.getType(), out);

            // Each map is written as an int count and then, per entry, the element's DataTypes
            // tag, the element's own encoding and its timestamp, with the add map first.
            out.writeInt(set.addSet.entrySet().size());
            for (Map.Entry<SerializableType, Timestamp> entry : set.addSet.entrySet()) {
                SerializableType element = entry.getKey();
                Timestamp ts = entry.getValue();
                DataTypes.serializer.serialize(element.getDataType(), out);
                element.serialize(out);
                Timestamp.serializer.serialize(ts, out);
            }

            out.writeInt(set.removeSet.entrySet().size());
            for (Map.Entry<SerializableType, Timestamp> entry : set.removeSet.entrySet()) {
                SerializableType element = entry.getKey();
                Timestamp ts = entry.getValue();
                DataTypes.serializer.serialize(element.getDataType(), out);
                element.serialize(out);
                Timestamp.serializer.serialize(ts, out);
            }
        }

        @Override
        public DeltaLWWSet deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            if (type != TYPE)
                throw new CRDTNotValidException(type.toString());

            // The result gets a replica state built from the sender's replica id; only its maps
            // come from the buffer.
            DeltaLWWSet set = new DeltaLWWSet(replicaID);

            int sizeAddSet = in.readInt();
            for (int i = 0; i < sizeAddSet; i++) {
                DataTypes dataType = DataTypes.serializer.deserialize(in);
                // The tag read just before picks the decoder for the element bytes, which is why
                // the writer puts the tag ahead of each element.
                SerializableType element = SerializableType.deserializeDataType(dataType, in);
                Timestamp ts = Timestamp.serializer.deserialize(in);
                set.addSet.put(element, ts);
            }

            int sizeRemSet = in.readInt();
            for (int i = 0; i < sizeRemSet; i++) {
                DataTypes dataType = DataTypes.serializer.deserialize(in);
                SerializableType element = SerializableType.deserializeDataType(dataType, in);
                Timestamp ts = Timestamp.serializer.deserialize(in);
                set.removeSet.put(element, ts);
            }

            return set;
        }
    };

    @Override
    public void serialize(ByteBuf in) throws IOException {
        DeltaLWWSet.serializer.serialize(this, in);
    }
}
