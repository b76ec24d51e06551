package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One active view per subscribed topic.
 */
public class ActiveViews {

    private final short minSize;
    private final short maxSize;
    private final PeerWithTopics myself;
    private final Map<String, Set<PeerWithTopics>> pending;
    private final Random rnd;
    private final Map<String, ActiveView> views = new HashMap<>();

    public ActiveViews(short minSize, short maxSize, PeerWithTopics myself, Map<String, Set<PeerWithTopics>> pending,
                       Random rnd) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.myself = myself;
        this.pending = pending;
        this.rnd = rnd;
    }

    /**
     * Creates the topic's view and its empty pending set. Returns false if the topic already has a
     * view.
     */
    public boolean addView(String topic) {
        if (views.containsKey(topic))
            return false;
        Set<PeerWithTopics> topicPending = new HashSet<>();
        pending.put(topic, topicPending);
        views.put(topic, new ActiveView(topic, minSize, maxSize, topicPending, rnd));
        return true;
    }

    /**
     * Returns the members of the removed view, or null if the topic had none.
     */
    public Collection<PeerWithTopics> removeView(String topic) {
        ActiveView view = views.remove(topic);
        if (view == null)
            return null;
        return view.getPeers().collect(Collectors.toSet());
    }

    public ActiveView getView(String topic) {
        return views.get(topic);
    }

    public Map<String, ActiveView> getViews() {
        return views;
    }

    /**
     * Up to n peers active in other topics' views that also have this topic and are not yet in its
     * view.
     */
    public Set<PeerWithTopics> passiveSample(String topic, int n) {
        ActiveView own = views.get(topic);
        Set<PeerWithTopics> candidates = views.values().stream().flatMap(ActiveView::getPeers)
                .filter(p -> p.hasTopic(topic) && !p.equals(myself) && (own == null || !own.containsPeer(p)))
                .collect(Collectors.toSet());
        return Utils.sample(n, candidates, rnd);
    }

    public boolean containsPeer(PeerWithTopics peer) {
        return views.values().stream().anyMatch(v -> v.containsPeer(peer));
    }

    /**
     * Removes the peer from every view and returns the topics it was removed from.
     */
    public Set<String> removePeer(PeerWithTopics peer) {
        Set<String> topics = new HashSet<>();
        views.forEach((topic, view) -> {
            if (view.removePeer(peer))
                topics.add(topic);
        });
        return topics;
    }

    public Set<PeerWithTopics> sample(int n) {
        return Utils.sample(n, getPeers(), rnd);
    }

    public Collection<PeerWithTopics> getPeers() {
        return views.values().stream().flatMap(ActiveView::getPeers).collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return "ActiveViews" + views.values();
    }
}
