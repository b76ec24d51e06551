/*
 * Unchecked exception stating that a keyspace identifier already exists, with message "<id>
 * already exists!".
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class KeyspaceAlreadyExistsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KeyspaceAlreadyExistsException(String keySpaceID) {
        super(keySpaceID + " already exists!");
    }

}
