/*
 * Unchecked exception for a rejected identifier; the one-argument and no-argument forms say
 * identifiers can't contain # or |, and the two-argument form appends a caller-supplied reason.
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class InvalidIDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidIDException(String id) {
        super(id + " is an invalid identifier. Identifiers passed to Nimbus can't contain # or |");
    }

    public InvalidIDException(String id, String message) {
        super(id + " is an invalid identifier." + message);
    }

    public InvalidIDException() {

        super("Identifiers passed to Nimbus can't contain # or |");
    }
}
