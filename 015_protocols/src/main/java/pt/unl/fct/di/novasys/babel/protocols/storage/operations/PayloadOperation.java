/*
 * Operation whose only content, beside its type from CommonOperation, is a byte array. The
 * executor decodes that array itself.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations;

import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;

/**
 * An operation whose content is an opaque, already serialized payload.
 */
public class PayloadOperation extends CommonOperation {

    /**
     * Kept by reference, not copied, and returned as is by getPayload.
     */
    private final byte[] payload;

    public PayloadOperation(CommonOperationType operationType, byte[] payload) {
        super(operationType);
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
