/*
 * Carries a key space, a collection and a ModifyCollectionConfig as Babel request 608. The
 * constructor without opID takes a random UUID from CommonRequest, and the other keeps the
 * caller's ID.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration.ModifyCollectionConfig;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks to change the settings of a collection.
 */
public class ModifyCollectionRequest extends CommonRequest {

    public static final short REQUEST_ID = 608;

    private final String collection;
    /**
     * Held by reference and not checked here, so a null config reaches the handler unchanged.
     */
    private final ModifyCollectionConfig config;

    public ModifyCollectionRequest(String keySpace, String collection, ModifyCollectionConfig config) {
        super(keySpace, REQUEST_ID);
        this.collection = collection;
        this.config = config;
    }

    public ModifyCollectionRequest(String keySpace, String collection, ModifyCollectionConfig config, String opID) {
        super(keySpace, opID, REQUEST_ID);
        this.collection = collection;
        this.config = config;
    }

    public String getCollection() {
        return collection;
    }

    public ModifyCollectionConfig getConfig() {
        return config;
    }
}
