// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.exceptions;

public class ProtocolAlreadyExistsException extends Exception {

    public ProtocolAlreadyExistsException(String message) {
        super(message);
    }
}
