package pt.unl.fct.di.novasys.babel.protocols.storage.operations;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;

public class ReplicatedOperation extends CommonOperation {
    private static final String SPLITTER = "#";
    private String objectID; // SPLITTER-separated, data type as second token
    private ReplicatedStructuresOperations operationToExecute;
    private Object value;

    public ReplicatedOperation(CommonOperationType opType, String objectID, ReplicatedStructuresOperations operation, Object value) {
        super(opType);
        this.objectID = objectID;
        this.operationToExecute = operation;
        this.value = value;
    }

    public String getObjectID() {
        return objectID;
    }

    /**
     * For "obj#NAME" this returns the constant NAME. With no "#", or only a trailing one,
     * tokens[1] throws ArrayIndexOutOfBoundsException. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public ReplicatedStructuresOperations.ReplicatedDataTypes getDataType() {
        String[] tokens = objectID.split(SPLITTER);
        return ReplicatedStructuresOperations.ReplicatedDataTypes.valueOf(tokens[1]);
    }

    public ReplicatedStructuresOperations getStructureOperation() {
        return operationToExecute;
    }

    public Object getValue() {
        return value;
    }
}
