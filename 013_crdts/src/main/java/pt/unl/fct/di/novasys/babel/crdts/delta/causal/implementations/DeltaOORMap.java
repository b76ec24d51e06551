package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.utils.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaBasedCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNonExistentException;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.InvalidValueException;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.Matrix;
import pt.unl.fct.di.novasys.babel.crdts.utils.MatrixTriple;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.BooleanType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Timestamp;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.VersionVector;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * This class represents the OUROR-Map CRDT (Optimized Update Removed Observed Resettable Map), which provides
 * the behavior of a self-nested map (it can contain any type of CRDT as value, including a Map). Basic operations
 * consists of "put", "get", "contains" and "remove".
 * This version is a Delta state-based supporting add/remove operations and requiring causal delivery of deltas
 */
public class DeltaOORMap extends DeltaCausalBasedCRDT {
    private static final Logger logger = LogManager.getLogger(DeltaOORMap.class);

    public static final String KEY_SPLITTER = "/";

    private static final CRDTsTypes TYPE = CRDTsTypes.DOORMAP;

    private Map<CRDTTypeKeyPair, DeltaCausalCRDT> map;

    private final CausalContext ctx;

    private boolean isDelta;

    /**
     * The given context is shared, not copied. Entries created over it advance the same object.
     */
    public DeltaOORMap(CausalContext state) {
        super(TYPE, state);
        this.ctx = state;
        this.map = new HashMap<>();
        this.isDelta = false;
    }

    public DeltaOORMap(ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.ctx = new CausalContext(replicaID);
        this.map = new HashMap<>();
        this.isDelta = false;
    }

    protected DeltaOORMap(ReplicaID replicaID, boolean tombstone) {
        super(TYPE, replicaID);
        this.ctx = new CausalContext(replicaID);
        this.map = new HashMap<>();
        this.tombstone = tombstone;
        this.isDelta = false;
    }

    protected DeltaOORMap(ReplicaID replicaID, boolean tombstone, boolean isDelta) {
        super(TYPE, replicaID);
        this.ctx = new CausalContext(replicaID);
        this.map = new HashMap<>();
        this.tombstone = tombstone;
        this.isDelta = isDelta;
    }

    public DeltaOORMap(boolean isDelta, ReplicaID replicaID) {
        super(TYPE, replicaID);
        this.ctx = new CausalContext(replicaID);
        this.map = new HashMap<>();
        this.isDelta = isDelta;
    }

    protected DeltaOORMap(CausalContext state, boolean tombstone) {
        super(TYPE, state);
        this.ctx = state;
        this.map = new HashMap<>();
        this.tombstone = tombstone;
        this.isDelta = false;
    }

    /**
     * The initial pair is put with a fresh dot, like a local put.
     */
    public DeltaOORMap(ReplicaID replicaID, Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair) {
        super(TYPE, replicaID);
        this.ctx = new CausalContext(replicaID);
        this.map = new HashMap<>();
        this.isDelta =false;

        put(pair.getKey(), pair.getValue());
    }

    public DeltaOORMap(CausalContext state, CRDTPair pair) {
        super(TYPE, state);
        this.ctx = state;
        this.map = new HashMap<>();
        this.isDelta = false;

        put(pair.getKey(), (DeltaCausalCRDT) pair.getValue());
    }

    /**
     * Checks if the map contains a value with a specific key and type.
     *
     * @param key, the composite key (split nested maps separated by '/') and the type of the CRDT.
     * @return true if the value exists, false otherwise.
     */
    public boolean contains(CRDTTypeKeyPair key) {
        // A missing intermediate map propagates CRDTNonExistentException instead of returning
        // false.
        String[] keyTokens = decomposeKey(key.getKey());

        DeltaOORMap current = this.innerMap(keyTokens);
        CRDTTypeKeyPair innerKey = extractCRDTKey(keyTokens, key.getType());

        return current.innerContains(innerKey);
    }

    /**
     * Returns the value with a specific key, if it exists and it has the same type as specified
     * (else, return null).
     *
     * @param key, the composite key (split nested maps separated by '/') and the type of the CRDT.
     * @return the value with the key specified, null otherwise.
     */
    public DeltaCausalCRDT get(CRDTTypeKeyPair key) throws CRDTNotValidException {
        String[] keyTokens = decomposeKey(key.getKey());

        try {
            DeltaOORMap current = this.innerMap(keyTokens);
            CRDTTypeKeyPair innerKey = extractCRDTKey(keyTokens, key.getType());
            return current.innerGet(innerKey);
        } catch (CRDTNonExistentException e) {
            return null;
        }
    }

    public DeltaCausalCRDT put(CRDTTypeKeyPair key, boolean importing) throws CRDTNonExistentException, CRDTNotValidException {
        String[] keyTokens = decomposeKey(key.getKey());

        DeltaOORMap current = this.innerMap(keyTokens);
        CRDTTypeKeyPair innerKey = extractCRDTKey(keyTokens, key.getType());
        return current.innerPut(innerKey, importing);
    }

    /**
     * Creates a new value of a specific type with a specific key if it does not yet exists.
     * If the value already exists, no changes occur and a empty delta is returned.
     * The value's contents are empty.
     *
     * @param key, the composite key (split nested maps separated by '/') and the type of the CRDT.
     * @return the delta of the operation
     */
    public DeltaCausalCRDT put(CRDTTypeKeyPair key) throws CRDTNonExistentException, CRDTNotValidException {
        String[] keyTokens = decomposeKey(key.getKey());

        DeltaOORMap current = this.innerMap(keyTokens);
        CRDTTypeKeyPair innerKey = extractCRDTKey(keyTokens, key.getType());
        return current.innerPut(innerKey, false);
    }

    /**
     * Creates a new value of a specific type with a specific key, if it does not yet exists.
     * If the value already exists, no changes occur and a empty delta is returned.
     * The new value contents are based on the contents of a provided CRDT value.
     *
     * @param key,  the composite key (split nested maps separated by '<k1>/<k2>/... /<kn>') and the type of the CRDT.
     * @param importing
     * @param crdt, the initial value set on the new CRDT value, it must have a type concordant with the type argument.
     * @return an delta representing this operation.
     */
    public DeltaCausalCRDT put(CRDTTypeKeyPair key, DeltaCausalCRDT crdt, boolean importing) throws CRDTNonExistentException, CRDTNotValidException {
        if (!(crdt instanceof DeltaCausalCRDT)) {
            throw new CRDTNotValidException(crdt.getType().toString());
        }

        String[] keyTokens = decomposeKey(key.getKey());

        DeltaOORMap current = innerMap(keyTokens);
        CRDTTypeKeyPair innerKey = extractCRDTKey(keyTokens, key.getType());
        return current.innerPut(innerKey, crdt, importing);
    }

    /**
     * Creates a new value of a specific type with a specific key, if it does not yet exists.
     * If the value already exists, no changes occur and a empty delta is returned.
     * The new value contents are based on the contents of a provided CRDT value.
     *
     * @param key,   the composite key (split nested maps separated by '<k1>/<k2>/... /<kn>') and the type of the CRDT.
     * @param crdt, the initial value set on the new CRDT
     * @return an delta representing this operation.
     */
    public DeltaCausalCRDT put(CRDTTypeKeyPair key, DeltaCausalCRDT crdt) throws CRDTNonExistentException, CRDTNotValidException {
        return put(key, crdt,false);
    }

    /**
     * Creates a new value of a specific type with a specific key, if it does not yet exists.
     * If the value already exists, no changes occur and a empty delta is returned.
     * The new value contents are based on the contents of a provided CRDT value.
     * If intermediary keys do no exist on the OORMap, they are created as new OORMaps
     *
     * @param key,  the composite key (split nested maps separated by '<k1>/<k2>/... /<kn>') and the type of the CRDT.
     * @param importing
     * @param crdt, the initial value set on the new CRDT value, it must have a type concordant with the type argument.
     * @return an delta representing this operation.
     */
    public DeltaCausalCRDT embeddedPut(CRDTTypeKeyPair key, DeltaCausalCRDT crdt, boolean importing) throws CRDTNonExistentException, CRDTNotValidException {
        if (!(crdt instanceof DeltaCausalCRDT)) {
            throw new CRDTNotValidException(crdt.getType().toString());
        }

        String[] keyTokens = decomposeKey(key.getKey());

        // Intermediate maps along the key path are created if missing.
        DeltaOORMap current = innerMapWithCreation(keyTokens);
        CRDTTypeKeyPair innerKey = extractCRDTKey(keyTokens, key.getType());
        return current.innerPut(innerKey, crdt, importing);
    }

    /**
     * Creates a new value of a specific type with a specific key, if it does not yet exists.
     * If the value already exists, no changes occur and a empty delta is returned.
     * The new value contents are based on the contents of a provided CRDT value.
     * If intermediary keys do no exist on the OORMap, they are created as new OORMaps
     *
     * @param key,   the composite key (split nested maps separated by '<k1>/<k2>/... /<kn>') and the type of the CRDT.
     * @param crdt, the initial value set on the new CRDT
     * @return an delta representing this operation.
     */
    public DeltaCausalCRDT embeddedPut(CRDTTypeKeyPair key, DeltaCausalCRDT crdt) throws CRDTNonExistentException, CRDTNotValidException {
        return embeddedPut(key, crdt,false);
    }

    @SuppressWarnings("rawtypes")
    public DeltaCausalCRDT putAll(Map<CRDTTypeKeyPair, DeltaCausalCRDT> crdts, boolean importing) throws CRDTNonExistentException, CRDTNotValidException {
        // Each put starts from the context snapshot taken before the loop. The context is reset
        // after every entry, and the accumulated growth (maxCC, including each supplied CRDT's
        // context and the dot of each put) is applied once after the loop.
        DeltaOORMap delta = new DeltaOORMap(getReplicaID());
        CausalContext ccCopy = this.ctx.copy();
        CausalContext maxCC = ccCopy.copy();

        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair: crdts.entrySet()) {
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT crdt = pair.getValue();
            if (!(crdt instanceof DeltaCausalCRDT)) {
                throw new CRDTNotValidException(crdt.getType().toString());
            }

            DeltaCausalCRDT newEntry = put(key, (DeltaCausalCRDT) crdt, importing);
            maxCC.merge(newEntry.getCausalContext());
            delta.put(key, newEntry);
            // The returned delta's context is overwritten with the snapshot after every entry, not
            // accumulated.
            delta.ctx.set(ccCopy.copy());
            this.ctx.set(ccCopy.copy());
            maxCC.merge(crdt.getCausalContext());
        }
        this.ctx.merge(maxCC);

        return delta;
    }

    /**
     * Creates all initial values of a specific type with a specific key, if it does not yet exists.
     * If the value already exists, no changes occur and a empty delta is returned.
     * The new value contents are based on the contents of a provided CRDT value.
     *
     * @param crdts, a map with the initial values set on the new CRDT values,
     *                  the map must follow the format Map<CRDTTypeKeyPair,GenericCrdt>
     * @return an delta representing this operation.
     */
    public DeltaCausalCRDT putAll(Map<CRDTTypeKeyPair, DeltaCausalCRDT> crdts) throws CRDTNonExistentException, CRDTNotValidException {
        return putAll(crdts, false);
    }

    /**
     * Creates a new value of a specific type with a specific key, if it does not yet exists.
     * If the value already exists, no changes occur and a empty delta is returned.
     * The new value contents are based on a provided value.
     *
     * @param key,         the composite key (split nested maps separated by '/') and the type of the CRDT.
     * @param initialValue, the initial value set on the new CRDT.
     * @return an delta representing this operation.
     */
    @SuppressWarnings("static-access")
    public DeltaCausalCRDT put(CRDTTypeKeyPair key, Serializable initialValue) throws CRDTNonExistentException, CRDTNotValidException, InvalidValueException {
        String[] keyTokens = decomposeKey(key.getKey());

        DeltaOORMap current = innerMap(keyTokens);
        CRDTTypeKeyPair innerKey = extractCRDTKey(keyTokens, key.getType());
        return current.innerPut(innerKey, initialValue);
    }

    @SuppressWarnings("rawtypes")
    public Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> iterator() {
        List<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> auxMap = new LinkedList<>();
        map.entrySet().stream()
                .forEach(p -> auxMap.add(new AbstractMap.SimpleEntry<>(p.getKey(), p.getValue())));
        return auxMap.iterator();
    }

    /**
     * Removes the key from the map
     *
     * @param key, the composite key (split nested maps separated by '/') and the type of the CRDT.
     * @return the delta resulting from this operation
     * @throws CRDTNonExistentException if an intermediate map does not exist
     */
    public DeltaCausalCRDT remove(CRDTTypeKeyPair key) throws CRDTNonExistentException {
        String[] keyTokens = decomposeKey(key.getKey());

        DeltaOORMap current = this.innerMap(keyTokens);
        CRDTTypeKeyPair innerKey = extractCRDTKey(keyTokens, key.getType());
        return current.innerRemove(innerKey);
    }

    public int size() {
        return this.map.size();
    }

    /**
     * This is the live key view of the map.
     */
    public Set<CRDTTypeKeyPair> getKeys() {
        return this.map.keySet();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public DeltaOORMap reset() {

        DeltaOORMap delta = new DeltaOORMap(getReplicaID());
        for(DeltaCausalCRDT crdt: this.map.values()) {
            DeltaCausalCRDT reset = crdt.reset();
            delta.ctx.merge(reset.getCausalContext());
        }
        this.map.clear();

        /*All underlying CRDTs are reset and removed; the returned delta carries that information*/
        return delta;
    }

    @Override
    public CausalContext getCausalContext() {
        return this.ctx;
    }

    public boolean isDelta() {
        return this.isDelta;
    }

    @Override
    public boolean isBottom() {
        return this.map.isEmpty();
    }

    @Override
    public DeltaOORMap copy() {
        DeltaOORMap delta = new DeltaOORMap(getReplicaID(), this.tombstone, this.isDelta);
        delta.ctx.set(this.ctx.copy());
        delta.map.putAll(this.map);
        return delta;
    }

    @Override
    public void serialize(ByteBuf in) throws IOException {
        DeltaOORMap.serializer.serialize(this, in);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public DeltaOORMap generateDelta(VersionVector vv) {
        // The result is flagged as a delta. Inner entries with neither dots nor version vector
        // entries for vv are left out.
        DeltaOORMap delta = new DeltaOORMap(true, getReplicaID());
        for (Map.Entry<CRDTTypeKeyPair,DeltaCausalCRDT> pair :  this.map.entrySet()) {
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT element = pair.getValue();
            DeltaCausalCRDT innerDelta = (DeltaCausalCRDT) element.generateDelta(vv);
            if (!innerDelta.getCausalContext().getDotCloud().hasNext()
                    && !innerDelta.getCausalContext().getVV().hasEntries()) continue;

            // importing=true reuses the current timestamp instead of making a fresh dot.
            delta.put(key, innerDelta, true);
        }
        return delta;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public DeltaOORMap generateMinimumDelta(DeltaCausalBasedCRDT delta) {
        if (!(delta instanceof DeltaOORMap)) {
            throw new CRDTNotValidException(delta.getType().toString());
        }
        
        DeltaOORMap crdt = (DeltaOORMap) delta;

        if (!crdt.isDelta()) {
            return crdt;
        }

        DeltaOORMap minimalDelta = new DeltaOORMap(delta.getReplicaID(), delta.hasTombstone(), true);
        
        CausalContext ccCopy = minimalDelta.ctx.copy();
        CausalContext mergedCC = minimalDelta.ctx.copy();
        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair: crdt.map.entrySet()) {
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT otherCRDT = pair.getValue();
            
            DeltaCausalCRDT thisCRDT = this.map.containsKey(key) ? this.map.get(key)
                    : generateEmptyDelta(key.getType(), this.getReplicaID(), crdt.hasTombstone());

            // True when the key is missing here and its dots are unseen by the empty placeholder.
            // Such an entry is kept even if its reduced delta is otherwise empty.
            boolean unseenCRDT =  !this.map.containsKey(key) &&
                (thisCRDT.getCausalContext().hasUnseenDots(otherCRDT.getCausalContext()));
            
            DeltaCausalCRDT minimalInnerDelta = thisCRDT.generateMinimumDelta((DeltaCausalBasedCRDT) otherCRDT);
            
            // Entries whose reduced delta has no dots, no version vector entries and no tombstone,
            // and which are not unseen, are left out.
            if (minimalInnerDelta.getCausalContext().getDotCloud().hasNext() ||
                minimalInnerDelta.getCausalContext().getVV().hasEntries() ||
                minimalInnerDelta.hasTombstone() || unseenCRDT)
            {
                minimalDelta.put(key, minimalInnerDelta, true);
                mergedCC.merge(minimalDelta.getCausalContext());
            }
            
            // Each put may advance minimalDelta.ctx. It is reset to the empty snapshot, and the
            // contexts gathered in mergedCC are applied after the loop.
            minimalDelta.ctx.set(ccCopy.copy());
        }

        minimalDelta.ctx.merge(mergedCC); // avoid merging each individual inner crdt causal context

        return minimalDelta;
    }

    @Override
    public boolean mergeDelta(DeltaBasedCRDT delta) {
        return innerMergeDelta(delta, false);
    }

    /**
     * Merges a delta, keyed one level at a time. Entries created here are built over this.ctx, and
     * their merges can advance it, so the context is restored to the snapshot after each entry and
     * the delta's context is merged once at the end.
     */
    private boolean innerMergeDelta(DeltaBasedCRDT delta, boolean perserveTombstones) {
        if (!(delta instanceof DeltaOORMap)) {
            throw new CRDTNotValidException(delta.getType().toString());
        }

        boolean changed = false;

        CausalContext ccCopy = this.ctx.copy();
        DeltaOORMap crdt = (DeltaOORMap) delta;

        Queue<CRDTTypeKeyPair> removals = new LinkedList<>();
        @SuppressWarnings({"rawtypes"})
        Map<CRDTTypeKeyPair, DeltaCausalCRDT> onlyAtThis = new HashMap<>(this.map.size());
        onlyAtThis.putAll(this.map);
        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair: crdt.map.entrySet()) {
            CRDTTypeKeyPair key = pair.getKey();
            DeltaCausalCRDT otherCRDT = pair.getValue();
            DeltaCausalCRDT thisCRDT = this.map.get(key);

            // Reduces to "other is tombstoned and tombstones are not preserved". With
            // tombstone=true and preserve=false the entry is skipped; with preserve=true or
            // tombstone=false it is not.
            boolean skipTombstone = (!otherCRDT.hasTombstone() || !perserveTombstones)
                                    && otherCRDT.hasTombstone();

            onlyAtThis.remove(key);
            if (thisCRDT == null) {
                // A key missing here is only created if the delta carries dots this map has not
                // seen. Otherwise it was already observed and removed locally, and must not come
                // back.
                if (skipTombstone || !this.ctx.hasUnseenDots(otherCRDT.getCausalContext())) continue;

                DeltaCausalCRDT entry = newEntry(key.getType(), otherCRDT, this.ctx, perserveTombstones);

                this.map.put(key, entry);

                changed = true;
            } else {
                boolean merge = thisCRDT.mergeDelta((DeltaBasedCRDT) otherCRDT);
                if (merge && thisCRDT.hasTombstone() && otherCRDT.hasTombstone()) {
                    removals.add(key);
                }
                changed = merge || changed;
            }
            this.ctx.set(ccCopy.copy());
        }

        // Keys present here but absent from the delta are dropped once the delta's context covers
        // all of their dots (observed-remove). Entries with dots the delta has not seen survive.
        for (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair: onlyAtThis.entrySet()) {
            CRDTTypeKeyPair thisKey = pair.getKey();
            DeltaCausalCRDT thisCRDT = pair.getValue();

            if (!crdt.getCausalContext().hasUnseenDots(thisCRDT.getCausalContext())) {
                removals.add(thisKey);
            }

            this.ctx.set(ccCopy.copy());
        }
        // Removals are collected during both passes and applied only after both are done.
        removals.forEach(r -> map.remove(r));

        // A tombstoned delta that leaves this map empty turns this map into a tombstone, which
        // counts as a change.
        if (crdt.hasTombstone() && isBottom()) {
			changed = true;
            setTombstone(true);
		}

        this.ctx.merge(crdt.getCausalContext());

        return changed;
    }

    /**
     * Merges a given delta into the state of this crdt and returns an new delta representing
     * the difference between the resulting state and the state of this crdt subtracted to the
     * state of the delta to be merged. Formally:
     *      delta' = (this JOIN delta) / delta
     *  where this is represented by this crdt (after merge), JOIN is the merge operation of the crdt,
     *  and / is the function cContext subtraction.
     * The returned delta is represented as a key-value map indexing the updates over the composite key
     * fields where each key is represented in its full form 'ck1/ck2/.../ckn', which relation to the root
     * map is represented by 'ck1' (i.e. its more external ancestor).
     * @param delta, the crdt to merge in
     * @return a key-crdt map representing the changes of the state of this crdt
     *  due its merge with the provided crdt.
     * @throws CRDTNotValidException, if the crdt to merge is not the same type as this crdt
     */
    public Map<CRDTTypeKeyPair, DeltaCausalCRDT> mergeWithChanges(DeltaBasedCRDT delta) throws CRDTNotValidException {
        if (!(delta instanceof DeltaOORMap)) {
            throw new CRDTNotValidException(delta.getType().toString());
        }
        DeltaOORMap crdt = (DeltaOORMap) delta;

        return innerMergeWithChanges("", crdt, false);
    }

    /**
     * Like innerMergeDelta, but records every changed entry under its composed key. At the root
     * the ancestor is "", so keys stay unprefixed. Under ancestor "a", key "b" is reported as
     * "a/b".
     */
    @SuppressWarnings({"rawtypes"})
    private Map<CRDTTypeKeyPair,DeltaCausalCRDT> innerMergeWithChanges(String ancestorKey,
                                                                       DeltaOORMap crdt,
                                                                       boolean perserveTombstones) {
        CausalContext ccCopy = this.ctx.copy();

        Queue<CRDTTypeKeyPair> removals = new LinkedList<>();

        Map<CRDTTypeKeyPair, DeltaCausalCRDT> changes = new HashMap<>();

        Map<CRDTTypeKeyPair, DeltaCausalCRDT> onlyAtThis = new HashMap<>(this.map.size());
        onlyAtThis.putAll(this.map);

        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair: crdt.map.entrySet()) {

            CRDTTypeKeyPair otherCRDTKey = pair.getKey();
            DeltaCausalCRDT otherCRDT = pair.getValue();
            // Looked up through get, so the key is split on KEY_SPLITTER before the local lookup.
            DeltaCausalCRDT thisCRDT = get(pair.getKey());

            boolean skipTombstone = (!otherCRDT.hasTombstone() || !perserveTombstones)
                                    && otherCRDT.hasTombstone();

            onlyAtThis.remove(otherCRDTKey);

            // changes are keyed by the fully composed key
            CRDTTypeKeyPair composedKey = new CRDTTypeKeyPair(
                    composeEmbeddedKey(pair.getKey().getKey(), ancestorKey),
                    pair.getValue().getType());

            if(thisCRDT == null) {
                if (skipTombstone || !this.ctx.hasUnseenDots(otherCRDT.getCausalContext())) continue;

                DeltaCausalCRDT entry = newEntry(otherCRDTKey.getType(), otherCRDT, this.ctx, perserveTombstones);
                this.map.put(otherCRDTKey, entry);

                changes.put(composedKey, entry.copy());

                // A newly arrived nested map also reports all of its descendants, not just itself.
                if(otherCRDT instanceof DeltaOORMap) {
                    collectInnerCRDTs(composedKey, (DeltaOORMap) otherCRDT, changes);
                }

            } else {
                boolean merge = false;
                // For map-in-map entries the nested merge supplies the change list. The entry
                // counts as changed only if that list is non-empty.
                if(thisCRDT instanceof DeltaOORMap && otherCRDT instanceof DeltaOORMap) {
                    // We need to obtain the incoming crdts from the embedded map
                    Map<CRDTTypeKeyPair, DeltaCausalCRDT> innerChanges =
                            ((DeltaOORMap) thisCRDT).innerMergeWithChanges(
                                    composedKey.getKey(), (DeltaOORMap) otherCRDT, perserveTombstones);

                    changes.putAll(innerChanges);

                    merge = !innerChanges.isEmpty();
                } else {
                    merge = thisCRDT.mergeDelta((DeltaBasedCRDT) otherCRDT);

                    if(merge) {
                        // Reports a copy rather than the live entry held in this map.
                        changes.put(composedKey, thisCRDT.copy());
                    }
                }

                if (merge && thisCRDT.hasTombstone() && otherCRDT.hasTombstone()) {
                    removals.add(otherCRDTKey);
                }
            }

            this.ctx.set(ccCopy.copy());
        }

        for(Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair: onlyAtThis.entrySet()) {

            CRDTTypeKeyPair thisKey = pair.getKey();
            DeltaCausalCRDT thisCRDT = pair.getValue();

            CRDTTypeKeyPair composedKey = new CRDTTypeKeyPair(
                    composeEmbeddedKey(pair.getKey().getKey(), ancestorKey),
                    pair.getValue().getType());

            // let's simulate the presence of an empty crdt so that we can apply the semantics
            DeltaCausalCRDT otherCRDTContext = generateWithContext(
                    thisCRDT.getType(), crdt.getCausalContext(), false);

            if(crdt.getCausalContext().getVV().isVVGreaterOrEquals(thisCRDT.getCausalContext().getVV())) {
                if(thisCRDT instanceof DeltaOORMap) {
                    Map<CRDTTypeKeyPair,DeltaCausalCRDT> innerChanges =
                            ((DeltaOORMap) thisCRDT).innerMergeWithChanges(composedKey.getKey(),
                            (DeltaOORMap) otherCRDTContext, perserveTombstones);

                    changes.putAll(innerChanges);
                }
                changes.put(composedKey, remove(thisKey));
            }

            this.ctx.set(ccCopy.copy());
        }
        // Deferred removals go through remove, which splits the key, rather than removing directly
        // from the map.
        removals.forEach(r -> remove(r));

        // Unlike innerMergeDelta, becoming a tombstone here does not add an entry to the returned
        // changes.
        if (crdt.hasTombstone() && isBottom()) {
            setTombstone(true);
        }

        this.ctx.merge(crdt.getCausalContext());

        return changes;
    }

    // Collects all inner embedded CRDTs, keyed by their composed key
    @SuppressWarnings({"rawtypes"})
    private void collectInnerCRDTs(CRDTTypeKeyPair ancestorKey,
                                   DeltaOORMap crdt,
                                   Map<CRDTTypeKeyPair, DeltaCausalCRDT> changes) {
        changes.put(ancestorKey, crdt);

        for (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair: crdt.map.entrySet()) {
            String childKey = composeEmbeddedKey(pair.getKey().getKey(), ancestorKey.getKey());
            CRDTTypeKeyPair key = new CRDTTypeKeyPair(childKey, pair.getKey().getType());

            changes.put(key, pair.getValue());

            if(pair.getValue() instanceof DeltaOORMap) {
                collectInnerCRDTs(key, (DeltaOORMap) pair.getValue(), changes);
            }
        }
    }

    ////////////////////////////////////////////////////////
    //							Serializer
    ////////////////////////////////////////////////////////

    @SuppressWarnings({"rawtypes"})
    public static ISerializer<DeltaOORMap> serializer = new ISerializer<>() {

        // Field order must match deserialize: tombstone, isDelta, replica, type, context, entry
        // count, then key/value pairs.
        @Override
        public void serialize(DeltaOORMap map, ByteBuf out) throws IOException {
            out.writeBoolean(map.tombstone);
            out.writeBoolean(map.isDelta);
            ReplicaID.serializer.serialize(map.getReplicaID(), out);
            CRDTsTypes.serializer.serialize(map.getType(), out);
            CausalContext.serializer.serialize(map.ctx, out);
            out.writeInt(map.map.entrySet().size());

            for (Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT> pair : map.map.entrySet()) {
                CRDTTypeKeyPair key = pair.getKey();
                DeltaCausalCRDT crdt = pair.getValue();
                key.serialize(out);
                crdt.serialize(out);
            }
        }

        @Override
        public DeltaOORMap deserialize(ByteBuf in) throws IOException, CRDTNotValidException {
            boolean tombstone = in.readBoolean();
            boolean isDelta = in.readBoolean();
            ReplicaID replicaID = ReplicaID.serializer.deserialize(in);
            CRDTsTypes type = CRDTsTypes.serializer.deserialize(in);

            // Rejects a buffer holding another CRDT type.
            if (type != TYPE) {
                throw new CRDTNotValidException(type.toString());
            }

            CausalContext ctx = CausalContext.serializer.deserialize(in);
            Map<CRDTTypeKeyPair, DeltaCausalCRDT> map = new HashMap<>();
            int size = in.readInt();

            for (int i = 0; i < size; i++) {
                CRDTTypeKeyPair key = CRDTTypeKeyPair.serializer.deserialize(in);
                // Each value is read according to the type stored in its key, so a key's type must
                // match its value.
                GenericCRDT crdt = GenericCRDT.deserializeDataType(key.getType(), in);
                if (!(crdt instanceof DeltaCausalCRDT)) {
                    throw new CRDTNotValidException(crdt.getType().toString());
                }
                map.put(key, (DeltaCausalCRDT) crdt);
            }

            DeltaOORMap mapCRDT = new DeltaOORMap(replicaID);
            mapCRDT.ctx.set(ctx);
            mapCRDT.map = map;
            mapCRDT.tombstone = tombstone;
            mapCRDT.isDelta = isDelta;

            return mapCRDT;
        }

    };

    ////////////////////////////////////////////////////////
    //							Utils
    ////////////////////////////////////////////////////////
    private boolean innerContains(CRDTTypeKeyPair key) {
        return map.containsKey(key);
    }

    private DeltaCausalCRDT innerGet(CRDTTypeKeyPair key) {
        return map.get(key);
    }
    
    @SuppressWarnings("rawtypes")
    private DeltaCausalCRDT innerPut(CRDTTypeKeyPair key, boolean importing) {

        DeltaCausalCRDT delta = generateEmptyDelta(key.getType(), getReplicaID(), false);

        if (!this.map.containsKey(key)) {

            // The stored entry is built over this map's context. The returned delta gets its own
            // context holding only the new dot.
            DeltaCausalCRDT entry = newEntry(key.getType(), this.ctx);
            this.map.put(key, entry);

            Timestamp dot;
            // A local put makes a new dot. An import reuses this replica's current version vector
            // timestamp, so the context does not advance.
            if(!importing){
                dot = ctx.makeDot(replicaID);
            } else {
                dot = ctx.getVVTimestamp(replicaID);
            }
            
            CausalContext deltaCtx = new CausalContext(replicaID, dot);
            delta = newEntry(key.getType(), deltaCtx);
        }

        return delta;
    }

    @SuppressWarnings({"Java8MapApi", "rawtypes"})
    private DeltaCausalCRDT innerPut(CRDTTypeKeyPair key, DeltaCausalCRDT crdt, boolean importing) throws CRDTNotValidException {
        if (!(crdt instanceof DeltaCausalCRDT)) {
            throw new CRDTNotValidException(crdt.getType().toString());
        }

        // The empty delta keeps the supplied CRDT's tombstone flag.
        DeltaCausalCRDT delta = generateEmptyDelta(key.getType(), getReplicaID(), crdt.hasTombstone());

        if (!this.map.containsKey(key)) {
            // The supplied CRDT is merged into a fresh entry built over this map's context, rather
            // than stored itself.
            DeltaCausalCRDT entry = newEntry(key.getType(), crdt, this.ctx, importing);
            this.map.put(key, entry);

            Timestamp dot;
            if(!importing){
                dot = ctx.makeDot(replicaID);
            } else {
                dot = ctx.getVVTimestamp(replicaID);
            }

            CausalContext deltaCtx = new CausalContext(replicaID, dot);
            delta = newEntry(key.getType(), crdt, deltaCtx, importing);
        }

        return delta;
    }

    @SuppressWarnings("rawtypes")
    private DeltaCausalCRDT innerPut(CRDTTypeKeyPair key, Serializable value) throws CRDTNotValidException, InvalidValueException {

        DeltaCausalCRDT delta = generateEmptyDelta(key.getType(), getReplicaID(), false);

        if (!this.map.containsKey(key)) {
            // The pair holds the state to store (key) and the delta of its initial update (value).
            Map.Entry<DeltaCausalCRDT, DeltaCausalCRDT> pair = newEntry(key.getType(), value, this.ctx);
            this.map.put(key, pair.getKey());
            delta = pair.getValue();
        }

        return delta;
    }

    private DeltaCausalCRDT innerRemove(CRDTTypeKeyPair key) {
        // The returned delta is always tombstoned. If the key existed, it also carries the context
        // of the removed value after reset.
        DeltaCausalCRDT delta = generateEmptyDelta(key.getType(), this.getReplicaID(), true);

        DeltaCausalCRDT prevCRDT = map.get(key);

        if (prevCRDT != null) {
            DeltaCausalCRDT delete = prevCRDT.reset();
            delta.getCausalContext().merge(delete.getCausalContext());

            this.map.remove(key);
        }

        return delta;
    }

    /**
     * Like innerMap, but creates missing intermediate maps over this root's context. No dot or
     * delta is produced for them.
     */
    private DeltaOORMap innerMapWithCreation(String[] keyTokens) throws CRDTNotValidException {
        DeltaOORMap current = this;
        for (int i = 0; i < keyTokens.length - 1; i++) {
            CRDTTypeKeyPair crdtKey = new CRDTTypeKeyPair(keyTokens[i], CRDTsTypes.DOORMAP);
            DeltaCausalCRDT aux = current.get(new CRDTTypeKeyPair(keyTokens[i], CRDTsTypes.DOORMAP));
            if (aux == null) {
                DeltaOORMap entry =  (DeltaOORMap) newEntry(crdtKey.getType(), this.ctx);
                current.map.put(crdtKey, entry);
                aux = entry;
            } else if (aux.getType() != CRDTsTypes.DOORMAP) {
                throw new CRDTNotValidException(keyTokens[i]);
            }
            current = (DeltaOORMap) aux;
        }
        return current;
    }

    /**
     * Finds the most inner DeltaOORMap, defined by the keyTokens (tokens must match key names of nested Maps).
     * @param keyTokens, the composite key, composed of the referenced maps and the key value pair (these last two
     *                   are represented by the last token).
     * @return, the most inner DeltaOORMap CRDT associated with the the referenced path.
     */
    private DeltaOORMap innerMap(String[] keyTokens) throws CRDTNonExistentException, CRDTNotValidException {
        DeltaOORMap current = this;
        for (int i = 0; i < keyTokens.length - 1; i++) { // excluding last token since it denotes the key-value pair
            DeltaCausalCRDT aux = current.get(new CRDTTypeKeyPair(keyTokens[i], CRDTsTypes.DOORMAP));
            if (aux == null) {
                throw new CRDTNonExistentException(keyTokens[i]);
            } else if (aux.getType() != CRDTsTypes.DOORMAP) {
                throw new CRDTNotValidException(keyTokens[i]);
            }
            current = (DeltaOORMap) aux;
        }
        return current;
    }

    private static String[] decomposeKey(String composedKey) {
        // String.split drops trailing empty tokens, so "a/" yields one token, "a".
        String[] keyTokens = composedKey.split(KEY_SPLITTER);
        return keyTokens;
    }

    private static CRDTTypeKeyPair extractCRDTKey(String[] keyTokens, CRDTsTypes type) {
        // The last token names the entry inside the innermost map.
        return new CRDTTypeKeyPair(keyTokens[keyTokens.length - 1], type);
    }

    private static DeltaCausalCRDT newEntry(CRDTsTypes type, CausalContext cc) throws InvalidValueException {
        DeltaCausalCRDT entry = generateWithContext(type, cc, false);
        return entry;
    }

    @SuppressWarnings("rawtypes")
    private static Map.Entry<DeltaCausalCRDT, DeltaCausalCRDT> newEntry(CRDTsTypes type, Serializable initialValue,
                                                                        CausalContext cc) throws InvalidValueException {

        Map.Entry<DeltaCausalCRDT, DeltaCausalCRDT> pair = generateWithValueContext(type, cc, initialValue);
        return pair;
    }

    @SuppressWarnings({"rawtypes"})
    private static DeltaCausalCRDT newEntry(CRDTsTypes type, DeltaCausalCRDT crdt, CausalContext cc, boolean importing) {

        // The new entry keeps the tombstone flag of the supplied CRDT. Nested maps merge with the
        // importing flag in the tombstone-preserving position.
        DeltaCausalCRDT entry = generateWithContext(type, cc, crdt.hasTombstone());

        if(entry instanceof DeltaOORMap) {
            ((DeltaOORMap) entry).innerMergeDelta((DeltaBasedCRDT) crdt, importing);

        } else entry.mergeDelta((DeltaBasedCRDT) crdt);

        return entry;
    }

    @SuppressWarnings({"rawtypes"})
    private static Map.Entry<DeltaCausalCRDT, DeltaCausalCRDT> generateWithValueContext(CRDTsTypes type,
                                                                                        CausalContext cc,
                                                                                        Serializable initialValue)
            throws InvalidValueException
    {
        // A null value is rejected. An unknown type yields null.
        if (initialValue == null) {
            throw new InvalidValueException();
        }

        DeltaCausalCRDT crdt, delta;
        switch (type) {
            case DAWORSET:
                if (!(initialValue instanceof SerializableType)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }
                DeltaAWORSet set = new DeltaAWORSet(cc);
                delta = set.add((SerializableType) initialValue);
                crdt = set;
                break;
            case DCCOUNTER:
                if (!(initialValue instanceof IntegerType)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }

                DeltaCausalCounter counter = new DeltaCausalCounter(cc);
                delta = counter.increment((IntegerType) initialValue);
                crdt = counter;
                break;
            case DEWFLAG:
                if (!(initialValue instanceof BooleanType)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }

                DeltaEWFlag flag = new DeltaEWFlag(cc);
                Boolean flagValue = ((BooleanType) initialValue).getValue();
                // A false flag is enabled and then disabled, so the returned delta is the disable.
                delta = flag.enable();
                if (!flagValue) {
                    delta = flag.disable();
                }
                crdt = flag;
                break;
            case DMVREGISTER:
                if (!(initialValue instanceof SerializableType)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }
                DeltaMVRegister register = new DeltaMVRegister(cc);
                delta = register.assign((SerializableType) initialValue);
                crdt = register;
                break;
            case DOORMAP:
                if (!(initialValue instanceof CRDTPair)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }
                DeltaOORMap map = new DeltaOORMap(cc);
                // The nested map receives one entry, put with a fresh dot.
                delta = map.put(((CRDTPair) initialValue).getKey(), (DeltaCausalCRDT) ((CRDTPair) initialValue).getValue());
                crdt = map;
                break;
            case DMATRIX:
                if (!(initialValue instanceof MatrixTriple) && !(initialValue instanceof Matrix)) {
                    throw new InvalidValueException(initialValue.getClass().getCanonicalName());
                }
                DeltaMatrix matrix = new DeltaMatrix(cc);
                if (initialValue instanceof MatrixTriple) {
                    matrix.setCell(((MatrixTriple) initialValue).getRow(),
                            ((MatrixTriple) initialValue).getCol(),
                            ((MatrixTriple) initialValue).getValue());
                }
                if (initialValue instanceof Matrix) {
                    matrix.setCells((Matrix) initialValue);
                }
                // The matrix state itself serves as the delta.
                delta = matrix;
                crdt = matrix;
                break;
            default:
                return null;
        }

        return new AbstractMap.SimpleEntry<>(crdt, delta);
    }

    private static DeltaCausalCRDT generateWithContext(CRDTsTypes type, CausalContext cc, boolean tombstone){
        switch (type) {
            case DAWORSET:
                return new DeltaAWORSet(cc, tombstone);
            case DCCOUNTER:
                return new DeltaCausalCounter(cc, tombstone);
            case DEWFLAG:
                return new DeltaEWFlag(cc, false,tombstone);
            case DMVREGISTER:
                return new DeltaMVRegister(cc, tombstone);
            case DOORMAP:
                return new DeltaOORMap(cc, tombstone);
            case DMATRIX:
                return new DeltaMatrix(cc, tombstone);
            default:
                return null;
        }
    }

    private static DeltaCausalCRDT generateEmptyDelta(CRDTsTypes type, ReplicaID replicaID, boolean tombstone){
        switch (type) {
            case DAWORSET:
                return (DeltaAWORSet) (new DeltaAWORSet(replicaID,
                                                        tombstone));
            case DCCOUNTER:
                return (DeltaCausalCounter) (new DeltaCausalCounter(replicaID,
                                                                    tombstone));
            case DEWFLAG:
                return (DeltaEWFlag) (new DeltaEWFlag(replicaID,
                                                      false,
                                                      tombstone));
            case DMVREGISTER:
                return (DeltaMVRegister) (new DeltaMVRegister(replicaID,
                                                              tombstone));
            // Empty nested maps are marked as deltas.
            case DOORMAP:
                return (DeltaOORMap) (new DeltaOORMap(replicaID,
                                                      tombstone,
                                                      true));
            case DMATRIX:
                return (DeltaMatrix) (new DeltaMatrix(replicaID,
                                                      tombstone));
            default:
                return null;
        }
    }

    /**
     * ("c", "a", "b") gives "a/b/c". With no ancestors or one blank ancestor, the key is returned
     * unchanged.
     */
    private static String composeEmbeddedKey(String key, String... ancestors) {
        if(ancestors.length == 0 || (ancestors.length == 1 && ancestors[0].isBlank()))
            return key;

        StringBuilder appender = new StringBuilder();
        for(String ancestor: ancestors) {
            appender.append(ancestor + KEY_SPLITTER);
        }
        appender.append(key);

        return appender.toString();
    }

}
