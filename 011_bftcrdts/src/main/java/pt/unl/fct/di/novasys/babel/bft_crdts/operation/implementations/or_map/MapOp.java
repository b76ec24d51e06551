/*
 * Base of the OR-map operations, holding the keys that one operation touches; ORMapCRDT reads
 * getKeys and the operation type to choose between upsert and removal.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.or_map;

import java.util.Set;

import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public abstract class MapOp extends CRDTOp {
    protected final Set<SerializableType> keys;

    MapOp(CommonOperationType type, SerializableType key, short id) {
        super(type, id);
        this.keys = Set.of(key);
    }

    /**
     * Stores the given set itself, not a copy, so later changes to it show in getKeys.
     */
    MapOp(CommonOperationType type, Set<SerializableType> keys, short id) {
        super(type, id);
        this.keys = keys;
    }

    public Set<SerializableType> getKeys() {
        return keys;
    }
}
