/*
 * Dispatches a generic CRDT call to the concrete replica type chosen by crdt.getType(), casting
 * data to the argument that operation needs. Delta-based types yield a delta, the state counter is
 * changed in place, the operation-based counter yields an operation, and reads return a value. A
 * type or operation that no switch lists yields null (or false for state upserts) instead of an
 * exception, so callers must check results. Collection reads are copied into a HashSet, and a
 * one-element result is unwrapped to that element.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaEWFlag;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaOORMap;
import pt.unl.fct.di.novasys.babel.crdts.delta.generic.DeltaCRDT;
import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.operation.implementations.OpCounter;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.CounterOperation;
import pt.unl.fct.di.novasys.babel.crdts.operation.utils.Operation;
import pt.unl.fct.di.novasys.babel.crdts.state.implementations.StatePNCounter;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;

public class ExecuteGenericCRDTsHelper {

    private static final Logger logger = LogManager.getLogger(ExecuteGenericCRDTsHelper.class);

    /**
     * Returns the delta produced by the update, or null when the type or operation is not handled
     * here. data must match the operation: a CRDTPair for MAP_PUT, a CRDTTypeKeyPair for MAP_DEL,
     * a SerializableType for register and set updates, and an Integer for counters.
     */
    public static DeltaCRDT executeDeltaUpsert(GenericCRDT crdt, ReplicatedStructuresOperations operationType, Object data) {
        // Holds the delta from flag and map operations, which break out instead of returning
        // directly; it stays null if nothing matches.
        Object o = null;
        switch (crdt.getType()) {
            case DEWFLAG:
                switch (operationType){
                    case FLAG_ENABLE:
                        o = ((DeltaEWFlag) crdt).enable();
                        break;
                    case FLAG_DISABLE:
                        o = ((DeltaEWFlag) crdt).disable();
                        break;
                }
                // no break: falls through into the map operations
            case DOORMAP:
                // For a flag, operationType is a flag operation and matches neither map case, so
                // the flag delta already kept in o survives the fall-through.
                switch (operationType){
                    case MAP_PUT:
                        CRDTPair pair = (CRDTPair) data;
                        o = ((DeltaOORMap) crdt).put(pair.getKey(), (DeltaCausalCRDT)pair.getValue());
                        break;
                    case MAP_DEL:
                        CRDTTypeKeyPair key = (CRDTTypeKeyPair) data;
                        o = ((DeltaOORMap) crdt).remove(key);
                        break;
                }
                break;
            case DMVREGISTER:
                switch (operationType){
                    case REGISTER_ASSIGN:
                        SerializableType value = (SerializableType) data;
                        return ((DeltaMVRegister) crdt).assign(value);
                }
                break;
            case DAWORSET:
                // The cast runs before the operation is checked, so data must be a
                // SerializableType (or null) even for an operation this type does not handle.
                SerializableType value = (SerializableType) data;
                switch (operationType){
                    case SET_ADD:
                        return ((DeltaAWORSet) crdt).add(value);
                    case SET_REMOVE:
                        return ((DeltaAWORSet) crdt).remove(value);
                }
                break;
            case DCCOUNTER:
                // Unboxing: null data throws NullPointerException and a non-Integer throws
                // ClassCastException.
                int amount = (int) data;
                switch (operationType){
                    case COUNTER_INC:
                        return ((DeltaCausalCounter) crdt).increment(amount);
                    case COUNTER_DEC:
                        return ((DeltaCausalCounter) crdt).decrement(amount);
                }
        }
        // Null when no case matched, for example SET_ADD sent to a DCCOUNTER.
        return (DeltaCRDT) o;
    }

    /**
     * Applies the update directly to a state-based counter and produces no delta. Returns false
     * only when the type is not SPNCOUNTER; an SPNCOUNTER with an unlisted operation still reports
     * true without changing anything.
     */
    public static boolean executeStateUpsert (GenericCRDT crdt, ReplicatedStructuresOperations operationType, Object data){
        boolean executed = true;
        switch (crdt.getType()){
            case SPNCOUNTER:
                int amount = (int) data;
                switch (operationType){
                    case COUNTER_INC:
                        ((StatePNCounter) crdt).increment(amount);
                        break;
                    case COUNTER_DEC:
                        ((StatePNCounter) crdt).decrement(amount);
                        break;
                }
                break;
            default:
                executed = false;
        }
        return executed;
    }

    /**
     * Returns the operation generated by an operation-based counter, or null when the type is not
     * OCOUNTER or the operation is neither increment nor decrement.
     */
    public static Operation executeOperationUpsert(GenericCRDT crdt, ReplicatedStructuresOperations operationType, Object data) {
        CounterOperation operation = null;
        switch (crdt.getType()){
            case OCOUNTER:
                int amount = (int) data;
                switch (operationType){
                    case COUNTER_INC:
                        operation = ((OpCounter) crdt).increment(amount);
                        break;
                    case COUNTER_DEC:
                        operation = ((OpCounter) crdt).decrement(amount);
                        break;
                }
                break;
        }
        // The cast through Object returns the counter operation as the general Operation type; a
        // null passes through unchanged.
        return (Operation) (Object) operation;
    }

    /**
     * Reads the whole value of a delta-based CRDT without an operation. Sets and maps come back as
     * a Set, except that a one-element set is replaced by its element: a set holding only "a"
     * returns "a", while {"a","b"} returns the set and an empty one returns an empty set. Unlisted
     * types, including both non-delta counters, return null.
     */
    public static Object getValue(GenericCRDT crdt) {
        Object result = null;
        switch (crdt.getType()) {
            case DEWFLAG:
                result = ((DeltaEWFlag)crdt).readFlag();
                break;
            case DOORMAP:
                Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> itMap = ((DeltaOORMap) crdt).iterator();
                Set<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> set = iteratorToSet(itMap);
                result = set;
                if (hasSingleElement(set))
                    result = getSetElement(set);
                break;
            case DMVREGISTER:
                result = ((DeltaMVRegister) crdt).get();
                break;
            case DAWORSET:
                Iterator<SerializableType> itSet = ((DeltaAWORSet) crdt).iterator();
                Set<SerializableType> setSerial = iteratorToSet(itSet);
                result = setSerial;
                if (hasSingleElement(setSerial))
                    result = getSetElement(setSerial);
                break;
            case DCCOUNTER:
                result = ((DeltaCausalCounter) crdt).value();
                break;
        }
        return result;
    }

    /**
     * Like getValue but chosen by operationType: MAP_GET expects a CRDTTypeKeyPair and SET_LOOKUP
     * a SerializableType in data, and iterator reads unwrap a one-element result the same way. An
     * operation not listed for the type returns null.
     */
    public static Object executeRead(GenericCRDT crdt, ReplicatedStructuresOperations operationType, Object data){
        Object result = null;
        switch (crdt.getType()){
            case DEWFLAG:
                switch (operationType){
                    case FLAG_GET:
                        result = ((DeltaEWFlag) crdt).readFlag();
                        break;
                }
                break;
            case DOORMAP:
                switch (operationType){
                    case MAP_GET:
                        result = ((DeltaOORMap) crdt).get((CRDTTypeKeyPair) data);
                        break;
                    case MAP_ITERATOR:
                        Iterator<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> it = ((DeltaOORMap) crdt).iterator();
                        Set<Map.Entry<CRDTTypeKeyPair, DeltaCausalCRDT>> set = iteratorToSet(it);
                        result = set;
                        if (hasSingleElement(set))
                            result = getSetElement(set);
                        break;
                }
                break;
            case DMVREGISTER:
                switch (operationType){
                    case REGISTER_GET:
                        result = ((DeltaMVRegister) crdt).get();
                        break;
                }
                break;
            case DAWORSET:
                switch (operationType){
                    case SET_LOOKUP:
                        result = ((DeltaAWORSet) crdt).lookup((SerializableType) data);
                        break;
                    case SET_ITERATOR:
                        Iterator<SerializableType> it = ((DeltaAWORSet) crdt).iterator();
                        Set<SerializableType> set = iteratorToSet(it);
                        result = set;
                        if (hasSingleElement(set))
                            result = getSetElement(set);
                        break;
                }
                break;
            case DCCOUNTER:
                switch (operationType){
                    case COUNTER_GET:
                        result = ((DeltaCausalCounter) crdt).value();
                        break;
                }
        }
        return result;
    }

    /**
     * Drains the iterator into a new HashSet, so order is lost, equal elements collapse and the
     * source iterator is exhausted afterwards.
     */
    private static <T> Set<T> iteratorToSet(Iterator<T> it) {
        Set<T> set = new HashSet<>();
        it.forEachRemaining(e -> set.add(e));
        return set;
    }

    /**
     * Requires a non-empty set, else the iterator throws NoSuchElementException; callers reach it
     * only after hasSingleElement.
     */
    private static Object getSetElement(Set<?> set) {
        return set.iterator().next();
    }

    private static boolean hasSingleElement(Set<?> set) {
        return set.size() == 1;
    }
}
