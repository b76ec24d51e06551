package pt.unl.fct.di.novasys.babel.core.adaptive.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Asks an adaptive protocol for the current values of its adaptive fields; it answers with a
 * {@link GetAdaptiveFieldsReply}.
 */
public class GetAdaptiveFieldsRequest extends ProtoRequest {

    public static final short REQUEST_ID = 705;

    public GetAdaptiveFieldsRequest() {
        super(REQUEST_ID);
    }
}
