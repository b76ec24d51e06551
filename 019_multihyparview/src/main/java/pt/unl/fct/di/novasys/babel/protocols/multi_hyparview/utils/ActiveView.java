package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The active view of one topic. The topic's pending set (peers asked to become neighbors) counts
 * towards the minimum and maximum sizes.
 */
public class ActiveView {

    private final String topic;
    private final short minSize;
    private final short maxSize;
    private final Set<PeerWithTopics> pending;
    private final Random rnd;
    private final Set<PeerWithTopics> peers = new HashSet<>();
    private long lastUpdate = System.currentTimeMillis();

    public ActiveView(String topic, short minSize, short maxSize, Set<PeerWithTopics> pending, Random rnd) {
        this.topic = topic;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.pending = pending;
        this.rnd = rnd;
    }

    /**
     * Time of the last change of the view's members.
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    public Stream<PeerWithTopics> getPeers() {
        return new ArrayList<>(peers).stream();
    }

    public int size() {
        return peers.size();
    }

    public Collection<PeerWithTopics> dropRandom(int n) {
        Set<PeerWithTopics> dropped = Utils.sample(n, peers, rnd);
        if (!dropped.isEmpty()) {
            peers.removeAll(dropped);
            lastUpdate = System.currentTimeMillis();
        }
        return dropped;
    }

    public boolean minWithPending() {
        return peers.size() + pending.size() >= minSize;
    }

    public boolean fullWithPending() {
        return peers.size() + pending.size() >= maxSize;
    }

    public boolean containsPeer(PeerWithTopics peer) {
        return peers.contains(peer);
    }

    /**
     * Adds the peer; when the view is full a random other member is evicted and returned.
     * Returns null when nothing was evicted.
     */
    public PeerWithTopics addPeer(PeerWithTopics peer) {
        if (peers.contains(peer))
            return null;
        PeerWithTopics evicted = null;
        if (peers.size() >= maxSize) {
            List<PeerWithTopics> list = new ArrayList<>(peers);
            evicted = list.get(rnd.nextInt(list.size()));
            peers.remove(evicted);
        }
        peers.add(peer);
        lastUpdate = System.currentTimeMillis();
        return evicted;
    }

    public boolean removePeer(PeerWithTopics peer) {
        boolean removed = peers.remove(peer);
        if (removed)
            lastUpdate = System.currentTimeMillis();
        return removed;
    }

    @Override
    public String toString() {
        return topic + "=" + peers + " pending=" + pending;
    }
}
