/*
 * Root of the storage operations. It holds only the operation type, set once in the constructor,
 * which subclasses such as PayloadOperation and ReplicatedOperation pass up.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations.common;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * Base of every operation carried by an ExecuteRequest.
 */
public abstract class CommonOperation {

    private final CommonOperationType operationType;

    /**
     * Protected, so only subclasses create operations; the type is never changed afterwards.
     */
    protected CommonOperation(CommonOperationType operationType) {
        this.operationType = operationType;
    }

    public CommonOperationType getOperationType() {
        return operationType;
    }
}
