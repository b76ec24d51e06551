package pt.unl.fct.di.novasys.babel.protocols.multi_hyparview.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts, per topic, how many known peers have it.
 */
public class TopicCounter {

    private final Map<String, Long> counts = new HashMap<>();

    public void incTopic(String topic) {
        counts.merge(topic, 1L, Long::sum);
    }

    /**
     * A topic whose count reaches zero is forgotten.
     */
    public void decTopic(String topic) {
        counts.computeIfPresent(topic, (t, c) -> c > 1 ? c - 1 : null);
    }

    public long getCount(String topic) {
        return counts.getOrDefault(topic, 0L);
    }

    public String getStats() {
        return "TopicCounter" + counts;
    }
}
