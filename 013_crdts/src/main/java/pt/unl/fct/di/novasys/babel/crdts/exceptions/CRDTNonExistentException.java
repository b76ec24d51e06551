package pt.unl.fct.di.novasys.babel.crdts.exceptions;

/**
 * Unchecked: thrown when a CRDT (for instance an intermediate map) does not exist.
 */
public class CRDTNonExistentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CRDTNonExistentException(String crdtID) {
        super(crdtID + " doesn't exist!");
    }
}
