// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.exceptions;

public class HandlerRegistrationException extends Exception {

    public HandlerRegistrationException(String message) {
        super(message);
    }
}
