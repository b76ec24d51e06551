/*
 * Marks a read request that carries nothing beyond the operation type the caller supplies to the
 * parent.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public class ReadOperation extends CommonOperation {
    public ReadOperation(CommonOperationType operationType) {
        super(operationType);
    }
}
