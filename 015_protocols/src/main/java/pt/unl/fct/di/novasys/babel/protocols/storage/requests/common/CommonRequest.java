package pt.unl.fct.di.novasys.babel.protocols.storage.requests.common;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Base of the storage requests: every request names a key space and carries an operation ID that
 * the replies echo back as their request ID.
 */
public abstract class CommonRequest extends ProtoRequest {

    private final String keySpace;
    private final String opID;

    /**
     * The operation ID is a fresh random UUID.
     */
    public CommonRequest(String keySpace, short requestID) {
        this(keySpace, UUID.randomUUID().toString(), requestID);
    }

    public CommonRequest(String keySpace, String opID, short requestID) {
        super(requestID);
        this.keySpace = keySpace;
        this.opID = opID;
    }

    public String getKeySpace() {
        return keySpace;
    }

    public String getOpID() {
        return opID;
    }
}
