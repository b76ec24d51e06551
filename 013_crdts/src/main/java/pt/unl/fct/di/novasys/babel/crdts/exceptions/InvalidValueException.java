package pt.unl.fct.di.novasys.babel.crdts.exceptions;

/**
 * Unchecked: thrown when a value does not fit the CRDT type it is given to.
 */
public class InvalidValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidValueException(String valueType) {
        super(valueType + " is an invalid value for this CRDT!");
    }

    public InvalidValueException() {
        super("Value must not be null!");
    }
}
