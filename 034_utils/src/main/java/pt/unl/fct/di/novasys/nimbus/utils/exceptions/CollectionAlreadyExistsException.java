/*
 * Unchecked exception raised when a collection identifier already exists; the message appends "
 * already exists!" to the identifier.
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class CollectionAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CollectionAlreadyExistsException(String collectionsID) {
        super(collectionsID + " already exists!");
    }
}
