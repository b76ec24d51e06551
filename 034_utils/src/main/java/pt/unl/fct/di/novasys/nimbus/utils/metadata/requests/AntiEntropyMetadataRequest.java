package pt.unl.fct.di.novasys.nimbus.utils.metadata.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Asks the storage for its metadata root hash and information-unit ids, to start an anti-entropy round.
 */
public class AntiEntropyMetadataRequest extends ProtoRequest {

    public static final short REQUEST_ID = 630;

    public AntiEntropyMetadataRequest() {
        super(REQUEST_ID);
    }
}
