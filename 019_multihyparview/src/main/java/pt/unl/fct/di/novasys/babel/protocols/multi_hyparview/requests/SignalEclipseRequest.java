/*
 * Request that carries a single topic name to signal an eclipse for that topic.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class SignalEclipseRequest extends ProtoRequest {

    public static final short REQUEST_ID = 203;

    /**
     * The request's only payload; it is set in the constructor and never changed.
     */
    private final String topic;

    public SignalEclipseRequest(String topic) {
        super(REQUEST_ID);
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return "SignalEclipseRequest{topic=" + topic + "}";
    }
}
