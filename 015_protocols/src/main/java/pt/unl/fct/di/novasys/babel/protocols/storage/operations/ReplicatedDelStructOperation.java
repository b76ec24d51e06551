/*
 * Operation on a single replicated structure, identified by object ID and data type, with the
 * generic operation type held by the common base. Both fields are set only in the constructor and
 * exposed through getters, so an instance does not change after creation.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations;

import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations.ReplicatedDataTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public class ReplicatedDelStructOperation extends CommonOperation {
    private String objectID;
    private ReplicatedDataTypes dataType;
    public ReplicatedDelStructOperation(CommonOperationType opType, String objectID, ReplicatedDataTypes dataType) {
        super(opType);
        this.objectID = objectID;
        this.dataType = dataType;
    }

    public String getObjectID() {
        return objectID;
    }

    public ReplicatedDataTypes getDataType() {
        return dataType;
    }
}
