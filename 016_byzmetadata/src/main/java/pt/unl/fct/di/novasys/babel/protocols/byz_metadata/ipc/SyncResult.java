/*
 * Notification answering a sync with one of two payloads: the topics where new messages were
 * found, or per-topic heads mapping each head's bytes to a set of hosts. Each public constructor
 * fills one field and leaves the other null. Exactly one getter's Optional is therefore present,
 * unless the argument passed in was itself null.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ipc;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Bytes;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * This is the result of SyncRequest.
 *
 * It carries either the topics on which new messages were discovered,
 * or a collection of the heads of other topics.
 */
public class SyncResult extends ProtoNotification {
    public final static short NOTIFICATION_ID = 551;

    private final Map<String, Map<Bytes, Set<Host>>> otherTopicHeads;
    private final Set<String> newMsgsDiscoveredTopics;

    /**
     * Private, so callers must pick a payload through one of the public constructors.
     */
    private SyncResult(Map<String, Map<Bytes, Set<Host>>> otherTopicHeads, Set<String> newMsgsDiscoveredTopics) {
        super(NOTIFICATION_ID);
        this.otherTopicHeads = otherTopicHeads;
        this.newMsgsDiscoveredTopics = newMsgsDiscoveredTopics;
    }

    public SyncResult(Set<String> newMsgsDiscoveredTopics) {
        this(null, newMsgsDiscoveredTopics);
    }

    public SyncResult(Map<String, Map<Bytes, Set<Host>>> otherTopicHeads) {
        this(otherTopicHeads, null);
    }

    public Optional<Map<String, Map<Bytes, Set<Host>>>> getOtherTopicHeads() {
        return Optional.ofNullable(otherTopicHeads);
    }

    public Optional<Set<String>> getNewMsgsDiscoveredTopics() {
        return Optional.ofNullable(newMsgsDiscoveredTopics);
    }
}
