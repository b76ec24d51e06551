/*
 * Operation that asks for a replicated structure to be created. It carries the structure's data
 * type, its optional initial value and its object ID, and the operation type lives in
 * CommonOperation. All fields are final and set once by the constructor.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations;

import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations.ReplicatedDataTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * Asks to create the replicated structure named objectID, of the given data type, optionally with
 * an initial value (null for none).
 */
public class ReplicatedCreateStructOperation extends CommonOperation {
    private final ReplicatedDataTypes dataType;
    private final Object initialValue;
    /**
     * Unlike ReplicatedOperation, where the data type is parsed from the second "#"-separated
     * token of the ID, here the type is held apart in dataType. This ID is never split.
     */
    private final String objectID;

    /**
     * The operation type goes to CommonOperation; the other three arguments are stored without
     * checks.
     */
    public ReplicatedCreateStructOperation(CommonOperationType opType, ReplicatedDataTypes dataType, Object initialValue, String objectID) {
        super(opType);
        this.dataType = dataType;
        this.initialValue = initialValue;
        this.objectID = objectID;
    }

    public ReplicatedDataTypes getDataType() {
        return dataType;
    }

    public Object getInitialValue() {
        return initialValue;
    }

    public String getObjectID() {
        return objectID;
    }
}
