/*
 * Describes a request to create an object of one replicated data type, attaching the chosen data
 * type to the operation type the caller passes to the parent.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;

public class EventualCreateOperation extends CommonOperation {
    private ReplicatedStructuresOperations.ReplicatedDataTypes type;


    public EventualCreateOperation(CommonOperationType opType, ReplicatedStructuresOperations.ReplicatedDataTypes type) {
        super(opType);
        this.type = type;
    }

    /**
     * Returns the data type set at construction; nothing in this class changes it afterwards.
     */
    public ReplicatedStructuresOperations.ReplicatedDataTypes getDataType() {
        return type;
    }
}
