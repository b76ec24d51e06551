// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.generic.signed;

public class NoSignaturePresentException extends Exception {

    public NoSignaturePresentException(String message) {
        super(message);
    }

    public NoSignaturePresentException(String message, Throwable cause) {
        super(message, cause);
    }
}
