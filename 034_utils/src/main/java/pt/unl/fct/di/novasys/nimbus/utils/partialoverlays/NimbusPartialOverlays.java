package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;

/**
 * This is the abstract class for partial replication overlays in Nimbus
 */
public abstract class NimbusPartialOverlays extends GenericProtocol {

    // Protocol ID for partial replication overlays
    public static final short PROTOCOL_ID = 753;

    /**
     * Every subclass registers under the same PROTOCOL_ID, so other protocols reach whichever
     * overlay is running through this one ID.
     */
    public NimbusPartialOverlays(String protoName) throws IOException, HandlerRegistrationException {
        super(protoName, PROTOCOL_ID);
    }
}
