/*
 * Unchecked exception for a CRDT identifier that was not found, with message "<id> doesn't
 * exist!".
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class CRDTNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CRDTNotFoundException(String crdtID) {
        super(crdtID + " doesn't exist!");
    }

}
