/*
 * Unchecked exception for a missing collection; the no-argument form leaves the message null,
 * while the other form names the identifier.
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class CollectionNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CollectionNotFoundException(String collectionsID) {
        super(collectionsID + " doesn't exist!");
    }

    public CollectionNotFoundException(){}

}
