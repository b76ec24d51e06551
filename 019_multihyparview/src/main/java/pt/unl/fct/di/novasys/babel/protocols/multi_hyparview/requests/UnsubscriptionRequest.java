/*
 * Request that carries the name of a topic to unsubscribe from; it has no payload beyond that
 * name.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class UnsubscriptionRequest extends ProtoRequest {

    /**
     * Sits between SubscriptionRequest's 201 and SignalEclipseRequest's 203.
     */
    public static final short REQUEST_ID = 202;

    private final String topic;

    public UnsubscriptionRequest(String topic) {
        super(REQUEST_ID);
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return "UnsubscriptionRequest{topic=" + topic + "}";
    }
}
