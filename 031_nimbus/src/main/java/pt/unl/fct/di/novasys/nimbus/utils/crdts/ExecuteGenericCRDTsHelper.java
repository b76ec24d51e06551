package pt.unl.fct.di.novasys.nimbus.utils.crdts;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.nimbus.utils.CRDTPair;

/**
 * Runs upserts and reads on the delta CRDTs of a collection through the generic helper of
 * nimbus.utils. Values that arrive as data types (an IntegerType for a counter, or a map pair of
 * nimbus.utils.crdts) are unwrapped to the form that helper expects.
 */
public class ExecuteGenericCRDTsHelper {

    public static Object executeUpsert(DeltaCausalCRDT crdt, ReplicatedStructuresOperations operationType, Object data) {
        return pt.unl.fct.di.novasys.nimbus.utils.ExecuteGenericCRDTsHelper.executeDeltaUpsert(crdt, operationType, unwrap(data));
    }

    public static Object executeRead(DeltaCausalCRDT crdt, ReplicatedStructuresOperations operationType, Object data) {
        return pt.unl.fct.di.novasys.nimbus.utils.ExecuteGenericCRDTsHelper.executeRead(crdt, operationType, unwrap(data));
    }

    private static Object unwrap(Object data) {
        if (data instanceof IntegerType integer)
            return integer.getValue().intValue();
        if (data instanceof pt.unl.fct.di.novasys.nimbus.utils.crdts.CRDTPair pair)
            return new CRDTPair(pair.getKey(), pair.getValue());
        return data;
    }
}
