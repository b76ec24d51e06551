package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Backup peers of all topics. Up to myTopicsRatio of the view is kept for peers that share a topic
 * with this node; when the view is full, the peer evicted comes from a random sample of at least
 * removeSampleMinSize peers, taken from the side over its share, and is the one whose topics the
 * most known peers already cover.
 */
public class PassiveView {

    private final PeerWithTopics myself;
    private final Random rnd;
    private final TopicCounter topicCount;
    private final short maxSize;
    private final short removeSampleMinSize;
    private final double myTopicsRatio;
    private final Set<PeerWithTopics> peers = new HashSet<>();

    public PassiveView(PeerWithTopics myself, Random rnd, TopicCounter topicCount, short maxSize,
                       short removeSampleMinSize, double myTopicsRatio) {
        this.myself = myself;
        this.rnd = rnd;
        this.topicCount = topicCount;
        this.maxSize = maxSize;
        this.removeSampleMinSize = removeSampleMinSize;
        this.myTopicsRatio = myTopicsRatio;
    }

    private boolean sharesMyTopic(PeerWithTopics p) {
        return p.getTopics().stream().anyMatch(myself::hasTopic);
    }

    /**
     * Removes and returns up to n random peers with the topic.
     */
    public Set<PeerWithTopics> dropSample(String topic, int n) {
        Set<PeerWithTopics> sample = Utils.sample(n, getPeers(topic).collect(Collectors.toSet()), rnd);
        peers.removeAll(sample);
        return sample;
    }

    public Stream<PeerWithTopics> getPeers() {
        return new ArrayList<>(peers).stream();
    }

    public Stream<PeerWithTopics> getPeers(String topic) {
        return getPeers().filter(p -> p.hasTopic(topic));
    }

    public boolean removePeer(PeerWithTopics peer) {
        return peers.remove(peer);
    }

    /**
     * Adds the peer and returns the peer evicted to make room, or null. Myself and peers already
     * present are not added.
     */
    public PeerWithTopics addPeer(PeerWithTopics peer) {
        if (peer.equals(myself) || peers.contains(peer))
            return null;
        PeerWithTopics evicted = null;
        if (isFull()) {
            evicted = pickEviction();
            peers.remove(evicted);
        }
        peers.add(peer);
        return evicted;
    }

    private PeerWithTopics pickEviction() {
        long mine = peers.stream().filter(this::sharesMyTopic).count();
        boolean evictMine = mine > myTopicsRatio * maxSize;
        Set<PeerWithTopics> sample = Utils.sample(Math.max(removeSampleMinSize, 1), peers, rnd);
        List<PeerWithTopics> side = sample.stream().filter(p -> sharesMyTopic(p) == evictMine).toList();
        List<PeerWithTopics> candidates = side.isEmpty() ? new ArrayList<>(sample) : side;
        // The least needed peer: its rarest topic is the most covered among known peers.
        return candidates.stream().max(Comparator.comparingLong(
                p -> p.getTopics().stream().mapToLong(topicCount::getCount).min().orElse(Long.MAX_VALUE))).orElseThrow();
    }

    public boolean isFull() {
        return peers.size() >= maxSize;
    }

    public boolean containsPeer(PeerWithTopics peer) {
        return peers.contains(peer);
    }

    public int size() {
        return peers.size();
    }

    /**
     * Removes and returns a random peer with the topic, or null if there is none.
     */
    public PeerWithTopics dropRandom(String topic) {
        var sample = dropSample(topic, 1);
        return sample.isEmpty() ? null : sample.iterator().next();
    }

    /**
     * Up to n random peers, never myself. With replaceable set (the sample is what the caller may
     * drop next) peers that share no topic with this node come first; otherwise peers that share
     * one come first.
     */
    public Set<PeerWithTopics> sample(int n, boolean replaceable) {
        List<PeerWithTopics> preferred = new ArrayList<>();
        List<PeerWithTopics> others = new ArrayList<>();
        for (PeerWithTopics p : peers) {
            if (p.equals(myself))
                continue;
            if (sharesMyTopic(p) != replaceable)
                preferred.add(p);
            else
                others.add(p);
        }
        Set<PeerWithTopics> result = Utils.sample(n, preferred, rnd);
        result.addAll(Utils.sample(n - result.size(), others, rnd));
        return result;
    }

    @Override
    public String toString() {
        return "PassiveView" + peers;
    }
}
