/*
 * Request 654 that removes a keyspace overlay, named only by its final keyspace id.
 */
package pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Removes the overlay of a keyspace.
 */
public class DeletePOKeySpaceRequest extends ProtoRequest {

    public static final short REQUEST_ID = 654;

    private final String keySpaceID;

    public DeletePOKeySpaceRequest(String keySpaceID) {
        super(REQUEST_ID);
        this.keySpaceID = keySpaceID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }
}
