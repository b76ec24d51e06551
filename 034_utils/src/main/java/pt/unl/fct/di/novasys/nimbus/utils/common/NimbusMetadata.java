/*
 * Abstract Babel protocol base whose constructor binds the name each subclass supplies to the
 * fixed id 751, so all subclasses share one protocol id.
 */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;

public abstract class NimbusMetadata extends GenericProtocol {
    public static final short PROTOCOL_ID = 751;

    public NimbusMetadata(String protocolName) throws IOException, HandlerRegistrationException {
        super(protocolName, PROTOCOL_ID);
    }


}
