/*
 * Keeps an observed-remove map from typed keys to nested causal CRDTs, and passes the map's own
 * causal context to each entry it creates. The mutators put, remove and reset change local state
 * and return a delta that holds only what they changed. mergeDelta folds in such a delta in two
 * passes: local keys missing from the delta are reconciled against the delta's context, then the
 * delta's entries are merged or inserted. After that the delta's context joins the map's context.
 * generateDelta and generateMinimumDelta build deltas from a version vector or from another map's
 * entries. The static serializer writes the tombstone flag, replica, type, context and entries,
 * and deserialize reads them back in that same order.
 */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.InvalidValueException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

@SuppressWarnings("unchecked")
public class DeltaORMap extends DeltaCausalBasedCRDT {

    /**
     * Written by the serializer and compared on deserialize, where any other type is rejected.
     */
    private static final CRDTsTypes TYPE = CRDTsTypes.DORMAP;

    /**
     * Entries are the nested CRDT instances themselves; copy, put and the mutator deltas place
     * these same objects into other maps rather than cloning them.
     */
    private Map<CRDTTypeKeyPair, DeltaCausalCRDT> map;
    /**
     * Causal context of the whole map, handed to every entry created through newEntry.
     */
    private CausalContext ctx;

    // Client Application can create a new ORMap with an initial state
    public DeltaORMap(CausalContext state) {
        super(TYPE, state);
        ctx = state;
        map = new HashMap<>();
    }

    public DeltaORMap(ReplicaID replicaID) {
        super(TYPE, replicaID);
        ctx = new CausalContext(replicaID);
        map = new HashMap<>();
    }

    protected DeltaORMap(ReplicaID replicaID, boolean tombstone) {
        super(TYPE, replicaID);
        ctx = new CausalContext(replicaID);
        map = new HashMap<>();
        this.tombstone = tombstone;
    }

    protected DeltaORMap(CausalContext state, boolean tombstone) {
        super(TYPE, state);
        ctx = state;
        map = new HashMap<>();
        this.tombstone = tombstone;
    }

    public DeltaORMap(ReplicaID replicaID, Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair) {
        super(TYPE, replicaID);
        ctx = new CausalContext(replicaID);
        this.map = new HashMap<>();

        this.put(pair.getKey(), pair.getValue());
    }

    public DeltaORMap(CausalContext state, Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair) {
        super(TYPE, state);
        ctx = state;
        this.map = new HashMap<>();

        this.put(pair.getKey(), pair.getValue());
    }

    // Return: CRDT that can be used locally
    public DeltaCausalCRDT get(CRDTTypeKeyPair key) {
        // A missing key is not an error: an empty entry of the key's type is created and stored
        // locally, and no delta is produced for it.
        DeltaCausalCRDT crdt = map.get(key);
        if(crdt == null) {
            crdt = newEntry(key.getType());
            map.put(key, crdt);
        }
        return crdt;
    }

    // Return: Delta Mutator
    public DeltaORMap put(CRDTTypeKeyPair key, Object value) throws CRDTNotValidException, InvalidValueException {
        // The delta carries a full copy of the current context even when nothing is inserted.
        DeltaORMap delta = new DeltaORMap(getReplicaID());
        delta.ctx = ctx.copy();

        // An existing key is left untouched, so a repeated put returns a delta with an empty map
        // and the initial value is ignored.
        if(!map.containsKey(key)) {
            DeltaCausalCRDT entry = newEntry(key.getType(), value);
            map.put(key, entry);
            delta.map.put(key, entry);
        }
        return delta;
    }

    // Return: Delta Mutator
    public DeltaORMap put(CRDTTypeKeyPair key, DeltaCausalCRDT crdt) throws CRDTNotValidException {
        if(!(crdt instanceof DeltaCausalCRDT))
            throw new CRDTNotValidException(crdt.getType().toString());

        // Same pattern as the value overload, but the new entry is seeded by merging the given
        // CRDT into a fresh entry over this map's context.
        DeltaORMap delta = new DeltaORMap(getReplicaID());
        delta.ctx = ctx.copy();

        if(!map.containsKey(key)) {
            DeltaCausalCRDT entry = newEntry(key.getType(), crdt);
            map.put(key, entry);
            delta.map.put(key, entry);
        }
        return delta;
    }

    // Return: Delta Mutator
    public DeltaCausalCRDT remove(CRDTTypeKeyPair key) {
        // The returned delta is a tombstone CRDT of the entry's type, not a DeltaORMap; for a
        // missing key it stays empty.
        DeltaCausalCRDT delta = generateEmptyDelta(key.getType(), getReplicaID(), true);

        DeltaCausalCRDT prevCRDT = map.get(key);
        if(prevCRDT != null) {
            // Resetting the old entry yields a delta whose context names what it held, and that
            // context is copied into the tombstone before the key is dropped.
            DeltaCausalCRDT delete = prevCRDT.reset();
            delta.getCausalContext().merge(delete.getCausalContext());
            map.remove(key);
        }
        return delta;
    }

    // Return: Iterator over Client Application data type representation (in this case, key,value pairs)
    public Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> iterator() {
        // Copies the entries into a new list, so removing through the iterator never touches the
        // map, though the values are still the live CRDTs.
        List<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> auxMap = new LinkedList<>();
        map.entrySet().stream().forEach((p) -> auxMap.add(new AbstractMap.SimpleEntry<>(p.getKey(), p.getValue())));
        return auxMap.iterator();
    }

    // Return: ORMap size
    public int size() {
        return map.size();
    }

    public Set<CRDTTypeKeyPair> getKeys() {
        // Returns the live key view, so later puts and removes show through it.
        return map.keySet();
    }

    // Return: Delta Mutator
    @Override
    public DeltaORMap reset() {
        // The delta gets a fresh context and an empty map; it only gathers the contexts of every
        // entry's reset, describing all that was cleared.
        DeltaORMap delta = new DeltaORMap(getReplicaID());
        for(DeltaCausalCRDT crdt : map.values())
            delta.ctx.merge(crdt.reset().getCausalContext());

        map.clear();
        return delta;
    }

    @Override
    public CausalContext getCausalContext() {
        return ctx;
    }

    @Override
    public boolean isBottom() {
        // Only the entries are checked; a non-empty context alone does not make the map
        // non-bottom.
        return map.isEmpty();
    }

    // Return: Copy of the ORMap CRDT
    @Override
    public DeltaORMap copy() {
        // Shallow copy: the context is copied but the entries are the same instances, so mutating
        // an entry of the copy mutates this map's entry too.
        DeltaORMap delta = new DeltaORMap(getReplicaID(), tombstone);

        delta.ctx = ctx.copy();
        delta.map.putAll(map);
        return delta;
    }

    @Override
    public void serialize(ByteBuf out) throws IOException {
        serializer.serialize(this, out);
    }

    @Override
    public DeltaORMap generateDelta(VersionVector vv) {
        // Starts from a new context for this replica; each kept entry is added through put, which
        // rebuilds it over this delta's context.
        DeltaORMap delta = new DeltaORMap(getReplicaID());

        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair : map.entrySet()) {
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT element = pair.getValue();
            DeltaCausalCRDT innerDelta = (DeltaCausalCRDT) element.generateDelta(vv);

            // An entry is kept only if its inner delta has at least one dot in the cloud or any
            // version-vector entry, so unchanged entries are left out.
            if (innerDelta.getCausalContext().getDotCloud().hasNext() || innerDelta.getCausalContext().getVV().hasEntries()) {
                delta.put(key, innerDelta);
            }
        }
        return delta;
    }

    @Override
    public DeltaORMap generateMinimumDelta(DeltaCausalBasedCRDT delta) {
        if(!(delta instanceof DeltaORMap)) {
            throw new CRDTNotValidException(delta.getType().toString());
        }

        DeltaORMap crdt = (DeltaORMap) delta;
        // The result takes the other map's replica and tombstone flag, not this map's.
        DeltaORMap minimalDelta = new DeltaORMap(delta.getReplicaID(), delta.hasTombstone());

        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair : crdt.map.entrySet()) {
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT otherCRDT = pair.getValue();

            // Keys unknown here go into the result whole; for known keys only the part this entry
            // lacks is added, via the entry's own generateMinimumDelta.
            DeltaCausalCRDT thisCRDT = this.map.get(key);
            if(thisCRDT == null) {
                minimalDelta.put(key, otherCRDT);
            } else {
                minimalDelta.put(key, thisCRDT.generateMinimumDelta((DeltaCausalBasedCRDT) otherCRDT));
            }
        }
        return minimalDelta;
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT delta) {
        if(!(delta instanceof DeltaORMap)) {
            throw new CRDTNotValidException(delta.getType().toString());
        }

        boolean changed = false;
        // Snapshot of the map's context before any nested merge, used to restore it after each
        // one.
        CausalContext ccCopy = ctx.copy();
        DeltaORMap crdt = (DeltaORMap) delta;

        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair : map.entrySet()) {
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT thisCRDT = pair.getValue();

            // Example: local keys {a,b}, delta keys {b,c}; only a is handled in this first pass.
            DeltaCausalCRDT otherCRDT = crdt.map.get(key);
            if(otherCRDT == null) {
                // An empty entry that carries only the delta's context reconciles the local entry
                // against what the delta has seen, without adding any value.
                DeltaCausalCRDT empty = generateWithContext(thisCRDT.getType(), crdt.getCausalContext());
                changed = thisCRDT.mergeDelta((DeltaBasedCRDT) empty) || changed;
                // Undoes any change the nested merge made to this map's context, so the delta's
                // context is applied exactly once at the end.
                ctx.set(ccCopy.copy());
            }
        }

        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair : crdt.map.entrySet()) {
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT otherCRDT = pair.getValue();

            DeltaCausalCRDT thisCRDT = map.get(key);
            // Continuing the example, c is inserted as a new entry over this map's context merged
            // with the delta's c, which sets changed; b is merged in place.
            if(thisCRDT == null) {
                DeltaCausalCRDT entry = newEntry(key.getType(), otherCRDT);
                map.put(key, entry);
                changed = true;
            } else {
                changed = thisCRDT.mergeDelta((DeltaBasedCRDT) otherCRDT) || changed;
            }

            ctx.set(ccCopy.copy());
        }

        // Only here does the map's context absorb the delta's, after every entry has been merged
        // against the earlier snapshot.
        ctx.merge(crdt.getCausalContext());
        return changed;
    }

    public static ISerializer<DeltaORMap> serializer = new ISerializer<>() {
        @Override
        public void serialize(DeltaORMap map, ByteBuf out) throws IOException {
            out.writeBoolean(map.tombstone);

            ReplicaID.serializer.serialize(map.getReplicaID(), out);

            CRDTsTypes.serializer.serialize(map.getType(), out);
            CausalContext.serializer.serialize(map.ctx, out);

            // The entry count is written before the entries so deserialize knows how many key and
            // CRDT pairs to read.
            out.writeInt(map.map.entrySet().size());
            for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair : map.map.entrySet()) {
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT crdt = pair.getValue();

                // Each key is written before its CRDT because the reader needs the key's type to
                // decode the value.
                key.serialize(out);
                crdt.serialize(out);
            }
        }

        @Override
        public DeltaORMap deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            boolean tombstone = in.readBoolean();

            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);

            // Verify rest of the information
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);
            // Guards against a byte stream produced by a serializer for another CRDT type.
            if(type != TYPE)
                throw new CRDTNotValidException(type.toString());

            CausalContext ctx = CausalContext.serializer.deserialize(in);

            Map<CRDTTypeKeyPair, DeltaCausalCRDT> map = new HashMap<>();
            int size = in.readInt();
            for(int i = 0; i < size; i++) {
                CRDTTypeKeyPair key = CRDTTypeKeyPair.serializer.deserialize(in);

                // The value is decoded by the type stored in its key; a decoded CRDT that is not
                // causal causes the whole read to fail.
                GenericCRDT crdt = GenericCRDT.deserializeDataType(key.getType(), in);
                if(!(crdt instanceof DeltaCausalCRDT))
                    throw new CRDTNotValidException(crdt.getType().toString());

                map.put(key, (DeltaCausalCRDT) crdt);
            }

            // The constructor's fresh context and empty map are replaced by the decoded ones, and
            // the flag is set directly.
            DeltaORMap mapCRDT = new DeltaORMap(replicaID);
            mapCRDT.ctx = ctx;
            mapCRDT.map = map;
            mapCRDT.tombstone = tombstone;

            return mapCRDT;
        }
    };

    // Create a new CRDT entry sharing the causal context of the ORMap
    private DeltaCausalCRDT newEntry(CRDTsTypes type, Object initialValue) throws InvalidValueException {
        // Used by put with a plain value; it rejects a null value and any value of the wrong
        // class.
        DeltaCausalCRDT entry = generateWithValueContext(type, getCausalContext(), initialValue);
        return entry;
    }

    private DeltaCausalCRDT newEntry(CRDTsTypes type) {
        // Used by get and by the first mergeDelta pass to make an empty entry of the given type.
        DeltaCausalCRDT entry = generateWithContext(type, getCausalContext());
        return entry;
    }

    private DeltaCausalCRDT newEntry(CRDTsTypes type, DeltaCausalCRDT crdt) {
        DeltaCausalCRDT entry = generateWithContext(type, getCausalContext());
        // Used by put with a CRDT and by mergeDelta: the given CRDT's state reaches the entry only
        // through a merge into a fresh instance.
        entry.mergeDelta((DeltaBasedCRDT) crdt);
        return entry;
    }

    // Generate new CRDT of the given type with the given causal context and initial value
    private DeltaCausalCRDT generateWithValueContext(CRDTsTypes type, CausalContext cc, Object initialValue) throws InvalidValueException {
        // A null value is rejected before the type switch, for every type.
        if(initialValue == null) {
            throw new InvalidValueException();
        }

        switch(type) {
            case DAWORSET:
                if(!(initialValue instanceof SerializableType)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }
                return new DeltaAWORSet(cc, (SerializableType) initialValue);
            case DCCOUNTER:
                if(!(initialValue instanceof IntegerType)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }
                return new DeltaCausalCounter(cc, (IntegerType) initialValue);
            case DEWFLAG:
                // The flag ignores the value given and always starts enabled.
                return new DeltaEWFlag(cc, true);
            case DMVREGISTER:
                if(!(initialValue instanceof SerializableType)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }
                return new DeltaMVRegister(cc, (SerializableType) initialValue);
            case DORMAP:
                // A nested map is seeded from a single key and CRDT pair, which its constructor
                // inserts through put.
                if(!(initialValue instanceof Map.Entry)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }
                return new DeltaORMap(cc, (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>) initialValue);
            default:
                // Types not listed here give null, and the caller stores that null as the entry.
                return null;
        }
    }

    private DeltaCausalCRDT generateWithContext(CRDTsTypes type, CausalContext cc) {
        switch(type) {
            case DAWORSET:
                return new DeltaAWORSet(cc);
            case DCCOUNTER:
                return new DeltaCausalCounter(cc);
            case DEWFLAG:
                return new DeltaEWFlag(cc);
            case DMVREGISTER:
                return new DeltaMVRegister(cc);
            case DORMAP:
                return new DeltaORMap(cc);
            default:
                return null;
        }
    }

    /**
     * Builds the empty tombstone deltas that remove returns; the flag case starts disabled here.
     */
    private DeltaCausalCRDT generateEmptyDelta(CRDTsTypes type, ReplicaID replicaID, boolean tombstone) {
        switch(type) {
            case DAWORSET:
                return new DeltaAWORSet(replicaID, tombstone);
            case DCCOUNTER:
                return new DeltaCausalCounter(replicaID, tombstone);
            case DEWFLAG:
                return new DeltaEWFlag(replicaID, false, tombstone);
            case DMVREGISTER:
                return new DeltaMVRegister(replicaID, tombstone);
            case DORMAP:
                return new DeltaORMap(replicaID, tombstone);
            default:
                return null;
        }
    }
}
