/*
 * Names only a key space, as Babel request 605. The one-argument constructor gets a random UUID
 * operation ID, and the two-argument one keeps the caller's.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.requests;

import pt.unl.fct.di.novasys.babel.protocols.storage.requests.common.CommonRequest;

/**
 * Asks to delete a key space.
 */
public class DeleteKeySpaceRequest extends CommonRequest {

    public static final short REQUEST_ID = 605;

    public DeleteKeySpaceRequest(String keySpace) {
        super(keySpace, REQUEST_ID);
    }

    public DeleteKeySpaceRequest(String keySpace, String opID) {
        super(keySpace, opID, REQUEST_ID);
    }
}
