package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.network.data.Bytes;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * This class represents a request to sync with a specific host.
 *
 * On a sync request there can be the following optional information:
 *  - The name of the topic being synced;
 *  - The heads of other topics, per topic.
 */
public class SyncRequest extends ProtoRequest {
    public final static short REQUEST_ID = 551;

    private final Host hostToSync;
    private final String topic;
    /**
     * Keyed by topic, then by head id, with each head mapped to a set of hosts. The map is stored
     * as given, without a copy.
     */
    private final Map<String, Map<Bytes, Set<Host>>> otherTopicHeads;

    public SyncRequest(Host hostToSync) {
        this(hostToSync, null, null);
    }

    public SyncRequest(Host hostToSync, String topic) {
        this(hostToSync, topic, null);
    }

    public SyncRequest(Host hostToSync, Map<String, Map<Bytes, Set<Host>>> otherTopicHeads) {
        this(hostToSync, null, otherTopicHeads);
    }

    /**
     * Topic and otherTopicHeads may each be null; the getters expose them as Optional instead of
     * null.
     */
    public SyncRequest(Host hostToSync, String topic, Map<String, Map<Bytes, Set<Host>>> otherTopicHeads) {
        super(REQUEST_ID);
        this.hostToSync = hostToSync;
        this.topic = topic;
        this.otherTopicHeads = otherTopicHeads;
    }

    public Host getHost() {
        return hostToSync;
    }

    public Optional<String> getTopic() {
        return Optional.ofNullable(topic);
    }

    public Optional<Map<String, Map<Bytes, Set<Host>>>> getOtherTopicHeads() {
        return Optional.ofNullable(otherTopicHeads);
    }
}
