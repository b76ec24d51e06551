/*
 * Keeps a bounded record of heads learned for topics, with each head mapped to a bounded set of
 * hosts that hold it, and picks anti-entropy targets by sampling one neighbor. addHeads fills the
 * record from incoming data. otherTopicHeadsAndHosts turns it into nested plain maps for outgoing
 * sync requests. removeTopic drops a topic together with the host sets of its heads. Both maps are
 * keyed independently, so a head's host set lives in headsPossessors for as long as some topic
 * keeps that head.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils.Utils;
import pt.unl.fct.di.novasys.network.data.Bytes;
import pt.unl.fct.di.novasys.network.data.Host;

public class AntiEntropy {
    /**
     * Per topic, the most recently added heads, capped at maxHeadsPerTopic by the evicting set.
     */
    private final Map<String, EvictingSequencedSet<Bytes>> otherTopicHeads = new HashMap<>();
    private final int maxHeadsPerTopic;
    /**
     * Hosts recorded per head, capped at maxHostsPerHead; entries are removed when their head is
     * evicted from a topic or the topic is dropped.
     */
    private final Map<Bytes, EvictingSequencedSet<Host>> headsPossessors = new HashMap<>();
    private final int maxHostsPerHead;

    private final Random rnd = new Random();

    public AntiEntropy(int maxHeadsPerTopic, int maxHostsPerHead) {
        this.maxHeadsPerTopic = maxHeadsPerTopic;
        this.maxHostsPerHead = maxHostsPerHead;
    }
    
    /**
     * Delegates to Utils.sample with a count of 1 and this instance's Random.
     */
    public Set<Host> pickTargets(Set<Host> neighbors) {
        return Utils.sample(1, neighbors, rnd);
    }

    public Map<String, Map<Bytes, Set<Host>>> otherTopicHeadsAndHosts(){
        Map<String, Map<Bytes, Set<Host>>> heads = new HashMap<>();
        otherTopicHeads.forEach((topic, headSet) -> {
            Map<Bytes, Set<Host>> headsHosts = new HashMap<>();
            // The inner values are the live EvictingSequencedSet instances from headsPossessors,
            // not copies.
            headSet.forEach(head -> headsHosts.put(head, headsPossessors.get(head)));
            heads.put(topic, headsHosts);
        });

        return heads;
    }

    public void addHeads(Map<String, Map<Bytes, Set<Host>>> otherTopicHeads){
        otherTopicHeads.forEach((topic, headsHosts) -> {
            EvictingSequencedSet<Bytes> heads = this.otherTopicHeads.computeIfAbsent(topic, k -> new EvictingSequencedSet<>(maxHeadsPerTopic));
            headsHosts.forEach((head, hosts) -> {
                // Re-adding a known head moves it to the newest end; adding the eleventh distinct
                // head under the default cap of 10 returns the oldest one.
                Bytes evictedHead = heads.addAndEvict(head);
                // The evicted head's host set is dropped so headsPossessors tracks only heads that
                // are still retained.
                if (evictedHead != null) headsPossessors.remove(evictedHead);
                headsPossessors.computeIfAbsent(head, k -> new EvictingSequencedSet<>(maxHostsPerHead)).addAll(hosts);
            });
        });
    }

    public void removeTopic(String topic){
        EvictingSequencedSet<Bytes> set = otherTopicHeads.remove(topic);
        if(set != null){
            for(Bytes head : set){
                headsPossessors.remove(head);
            }
        }
    }
}
