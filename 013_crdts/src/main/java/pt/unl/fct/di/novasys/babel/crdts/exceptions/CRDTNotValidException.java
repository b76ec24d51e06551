package pt.unl.fct.di.novasys.babel.crdts.exceptions;

/**
 * Unchecked: thrown when a CRDT (or a serialized one) is not of the type the caller expects.
 */
public class CRDTNotValidException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CRDTNotValidException() {
        super("CRDT is not valid!");
    }

    public CRDTNotValidException(String type) {
        super(type + " is not a valid CRDT here!");
    }
}
