package pt.unl.fct.di.novasys.babel.crdts.operation.exceptions;

/**
 * Unchecked: thrown when an operation is not of a kind the CRDT can apply.
 */
public class OperationNotValidException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OperationNotValidException(String operation) {
        super(operation + " is not a valid operation for this CRDT!");
    }
}
