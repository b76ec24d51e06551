/*
 * Specializes the shared partial-overlay protocol base, registering under a fixed protocol name
 * and keeping the local peer supplied at construction; init currently adds no setup of its own.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.NimbusPartialOverlays;

public class PartialOverlays extends NimbusPartialOverlays {

    private static final Logger logger = LogManager.getLogger(PartialOverlays.class);

    /**
     * Passed to the superclass constructor as this protocol's name.
     */
    public final static String PROTOCOL_NAME = "PartialOverlays";

    private Peer myself;

    /**
     * Only the peer is kept; the properties are not read here.
     */
    public PartialOverlays(Properties properties, Peer myself) throws IOException, HandlerRegistrationException {
        super(PROTOCOL_NAME);

        this.myself = myself;
    }


    /**
     * The body is empty, so calling this adds no setup beyond what the constructor already did.
     */
    public void init(Properties props) throws HandlerRegistrationException, IOException {
    }


}
