/*
 * Request that carries the name of a topic to subscribe to; it has no payload beyond that name.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class SubscriptionRequest extends ProtoRequest {

    /**
     * Distinct from UnsubscriptionRequest's 202 and SignalEclipseRequest's 203.
     */
    public static final short REQUEST_ID = 201;

    private final String topic;

    public SubscriptionRequest(String topic) {
        super(REQUEST_ID);
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return "SubscriptionRequest{topic=" + topic + "}";
    }
}
