/*
 * Unchecked exception reporting that a CRDT identifier is already taken, with message "<id>
 * already exists!".
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class CRDTAlreadyExistsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CRDTAlreadyExistsException(String crdtID) {
        super(crdtID + " already exists!");
    }

}
