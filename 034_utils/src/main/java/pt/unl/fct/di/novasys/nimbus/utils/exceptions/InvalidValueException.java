/*
 * Unchecked exception for a value that is not serializable, optionally naming the identifier the
 * value belongs to.
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class InvalidValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidValueException(String id) {
        super(id + " has an invalid value. Value must be serializable!");
    }

    public InvalidValueException() {

        super("Value must be serializable!");
    }
}
