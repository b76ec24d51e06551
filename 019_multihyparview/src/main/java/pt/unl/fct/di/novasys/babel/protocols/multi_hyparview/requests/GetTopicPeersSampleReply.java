/*
 * Reply that answers a peers sample request with a map from each topic to the set of hosts sampled
 * for it.
 */
package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.requests;

import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.network.data.Host;

public class GetTopicPeersSampleReply extends ProtoReply {

    /**
     * Uses the same number, 204, as GetTopicPeersSampleRequest.
     */
    public static final short REPLY_ID = 204;

    /**
     * Held as given, not copied; each key is a topic and its set holds that topic's sampled hosts.
     */
    private final Map<String, Set<Host>> sampledPeersPerTopic;

    public GetTopicPeersSampleReply(Map<String, Set<Host>> sampledPeersPerTopic) {
        super(REPLY_ID);
        this.sampledPeersPerTopic = sampledPeersPerTopic;
    }

    public Map<String, Set<Host>> getSampledPeersPerTopic() {
        return sampledPeersPerTopic;
    }

    @Override
    public String toString() {
        return "GetTopicPeersSampleReply{" + sampledPeersPerTopic + "}";
    }
}
