package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests;

import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Asks for a sample of peers per topic, of the given size, leaving out the hosts listed for that
 * topic.
 */
public class GetTopicPeersSampleRequest extends ProtoRequest {

    public static final short REQUEST_ID = 204;

    private final Map<String, Integer> sampleSizePerTopic;
    private final Map<String, Set<Host>> exceptPerTopic;

    public GetTopicPeersSampleRequest(Map<String, Integer> sampleSizePerTopic, Map<String, Set<Host>> exceptPerTopic) {
        super(REQUEST_ID);
        this.sampleSizePerTopic = sampleSizePerTopic;
        this.exceptPerTopic = exceptPerTopic;
    }

    public Map<String, Integer> getSampleSizePerTopic() {
        return sampleSizePerTopic;
    }

    public Map<String, Set<Host>> getExceptPerTopic() {
        return exceptPerTopic;
    }
}
