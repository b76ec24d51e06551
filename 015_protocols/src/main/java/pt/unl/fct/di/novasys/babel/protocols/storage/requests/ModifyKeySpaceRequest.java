/*
 * Carries a key space and a ModifyKeySpaceConfig as Babel request 607. Without an opID argument,
 * the operation ID is a random UUID drawn by CommonRequest.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration.ModifyKeySpaceConfig;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks to change the settings of a key space.
 */
public class ModifyKeySpaceRequest extends CommonRequest {

    public static final short REQUEST_ID = 607;

    /**
     * Stored as given, and getConfig returns this same object, not a copy.
     */
    private final ModifyKeySpaceConfig config;

    public ModifyKeySpaceRequest(String keySpace, ModifyKeySpaceConfig config) {
        super(keySpace, REQUEST_ID);
        this.config = config;
    }

    public ModifyKeySpaceRequest(String keySpace, ModifyKeySpaceConfig config, String opID) {
        super(keySpace, opID, REQUEST_ID);
        this.config = config;
    }

    public ModifyKeySpaceConfig getConfig() {
        return config;
    }
}
