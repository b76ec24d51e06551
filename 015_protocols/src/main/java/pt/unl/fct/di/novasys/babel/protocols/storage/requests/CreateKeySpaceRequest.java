/*
 * Carries a key space name and its Properties as Babel request 601. Without an opID argument,
 * CommonRequest draws a random UUID as the operation ID.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import java.util.Properties;

import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks to create a key space, configured by the given properties.
 */
public class CreateKeySpaceRequest extends CommonRequest {

    public static final short REQUEST_ID = 601;

    /**
     * Stored by reference, so changes the caller makes afterwards are seen through getProperties.
     */
    private final Properties properties;

    public CreateKeySpaceRequest(String keySpace, Properties properties) {
        super(keySpace, REQUEST_ID);
        this.properties = properties;
    }

    public CreateKeySpaceRequest(String keySpace, Properties properties, String opID) {
        super(keySpace, opID, REQUEST_ID);
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
