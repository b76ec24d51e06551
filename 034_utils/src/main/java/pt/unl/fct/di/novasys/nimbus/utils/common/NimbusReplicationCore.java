/*
 * Abstract Babel protocol base whose constructor pairs any subclass-supplied name with the fixed
 * id 760, so every subclass registers under one shared protocol id.
 */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;

public abstract class NimbusReplicationCore extends GenericProtocol {
    public static final short PROTOCOL_ID = 760;

    public NimbusReplicationCore(String protocolName) throws IOException, HandlerRegistrationException {
        super(protocolName, PROTOCOL_ID);
    }
}
