/*
 * Common base for AWORSetCRDT's add and remove operations: it holds the element and passes the
 * operation type, which applyOperation switches on, and the id to CRDTOp.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.operation.implementations.awor_set;

import pt.unl.fct.di.novasys.babel.bft_crdts.operation.CRDTOp;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * An Update operation for {@link AWORSetCRDT}.
 */
public abstract class SetOp extends CRDTOp {

    private final SerializableType element;

    /**
     * Package-private, so only subclasses in this package, such as AddOp and RemoveOp, can build
     * one.
     */
    SetOp(CommonOperationType type, SerializableType element, short id) {
        super(type, id);
        this.element = element;
    }

    @SuppressWarnings("WeakerAccess")
    public SerializableType getElement() {
        return element;
    }
}
