/*
 * Keeps the frontier of an object's updates: the ids and labels that no other tracked update
 * follows. Inserting drops stored labels that strictly precede the new one. Merging admits another
 * context's entries only when no local label follows them. The predicates test incoming labels
 * against the whole frontier.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.labels;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.network.data.Bytes;

public class LabelContext {

    protected final Map<Bytes, CausalLabel> lastConcurrentLabels = new HashMap<>();

    public Set<Bytes> getLastConcurrentUpdatesIds() {
        return lastConcurrentLabels.keySet();
    }

    /**
     * True when every stored label strictly precedes label, including on an empty context.
     */
    public boolean isCompletelyNew(CausalLabel label) {
        return lastConcurrentLabels.values().stream()
                .allMatch(l -> l.causalRelation(label) < 0);
    }

    /**
     * An empty other context yields false, even though allMatch over nothing would be true.
     */
    public boolean isCompletelyNew(LabelContext other) {
        return !other.lastConcurrentLabels.isEmpty() && other.lastConcurrentLabels.values().stream()
                .allMatch(this::isCompletelyNew);
    }

    public boolean isAtLeastConcurrent(CausalLabel label) {
        return lastConcurrentLabels.values().stream()
                .allMatch(l -> l.causalRelation(label) <= 0);
    }

    public boolean isAtLeastConcurrent(LabelContext other) {
        return !other.lastConcurrentLabels.isEmpty() && other.lastConcurrentLabels.values().stream()
                .allMatch(this::isAtLeastConcurrent);
    }

    public void insertUpdate(Bytes updateId, CausalLabel label) {
        // With PrimeLabel, inserting 6 into {a:2, b:3} removes both entries, since 6 is a multiple
        // of each, leaving only the new entry.
        removeOutdated(label);

        lastConcurrentLabels.put(updateId, label);
    }

    public void removeOutdated(CausalLabel label) {
        lastConcurrentLabels.values().removeIf(l -> l.causalRelation(label) < 0);
    }

    private void mergeUpdate(Bytes updateId, CausalLabel label) {
        if (isAtLeastConcurrent(label))
            insertUpdate(updateId, label);
    }

    public void merge(LabelContext other) {
        other.lastConcurrentLabels.forEach(this::mergeUpdate);
    }

    public void updateLabels(Map<Bytes, CausalLabel> labels) {
        // Replaces labels only for ids already present; unknown ids are ignored.
        labels.forEach((id, label) -> lastConcurrentLabels.computeIfPresent(id, (k, v) -> label));
    }

    @Override
    public String toString() {
        return lastConcurrentLabels.keySet().toString();
    }
}
