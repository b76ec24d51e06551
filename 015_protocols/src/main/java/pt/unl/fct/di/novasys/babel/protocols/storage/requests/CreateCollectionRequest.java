package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import java.util.Properties;

import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks to create a collection in a key space, configured by the given properties.
 */
public class CreateCollectionRequest extends CommonRequest {

    public static final short REQUEST_ID = 602;

    private final String collection;
    private final Properties properties;

    public CreateCollectionRequest(String keySpace, String collection, Properties properties) {
        super(keySpace, REQUEST_ID);
        this.collection = collection;
        this.properties = properties;
    }

    public CreateCollectionRequest(String keySpace, String collection, Properties properties, String opID) {
        super(keySpace, opID, REQUEST_ID);
        this.collection = collection;
        this.properties = properties;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * Values are not only Strings: table layouts travel as objects (see the adapters).
     */
    public Properties getProperties() {
        return properties;
    }
}
