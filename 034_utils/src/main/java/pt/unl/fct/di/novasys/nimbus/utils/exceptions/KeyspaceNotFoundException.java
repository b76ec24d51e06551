/*
 * Unchecked exception for a missing keyspace; the no-argument form carries a null message.
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class KeyspaceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KeyspaceNotFoundException(String keySpaceID) {
        super(keySpaceID + " doesn't exist!");
    }

    public KeyspaceNotFoundException() {

    }

}
