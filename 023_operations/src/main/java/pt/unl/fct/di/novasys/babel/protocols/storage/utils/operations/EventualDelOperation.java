/*
 * Names the object a delete request targets, storing its identifier alongside the operation type
 * passed to the parent.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

public class EventualDelOperation extends CommonOperation {
    private String objectID;

    public EventualDelOperation(CommonOperationType opType, String objectID) {
        super(opType);
        this.objectID = objectID;
    }

    /**
     * Returned exactly as given, with no null check at construction.
     */
    public String getObjectID() {
        return objectID;
    }
}
