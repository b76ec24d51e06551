/*
 * Names only a key space, as Babel request 612. Without an opID argument, CommonRequest assigns a
 * random UUID; otherwise the given ID is kept.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks for the settings of a key space.
 */
public class KeySpaceConfigRequest extends CommonRequest {

    public static final short REQUEST_ID = 612;

    public KeySpaceConfigRequest(String keySpace) {
        super(keySpace, REQUEST_ID);
    }

    public KeySpaceConfigRequest(String keySpace, String opID) {
        super(keySpace, opID, REQUEST_ID);
    }
}
