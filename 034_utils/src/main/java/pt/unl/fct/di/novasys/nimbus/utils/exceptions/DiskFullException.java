/*
 * Unchecked exception with a fixed message stating that no disk space is available.
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

public class DiskFullException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DiskFullException() {
        super("No available space in disk!");
    }

}
