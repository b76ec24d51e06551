/*
 * Holds a copy of a host set taken at construction, with the wall-clock time in milliseconds and
 * the set's size at that moment. Snapshots compare by that time, so sorting a collection of them
 * puts them in chronological order.
 */
package tardis.monitor.data;

import java.util.HashSet;
import java.util.Set;

import pt.unl.fct.di.novasys.network.data.Host;

public class MembershipSnapshot implements Comparable<MembershipSnapshot> {
    public final long timestamp;
    public final int size;
    public final Set<Host> membership;

    public MembershipSnapshot(Set<Host> elements) {
        this.timestamp = System.currentTimeMillis();
        this.size = elements.size();
        // The hosts are copied into a new set, so later changes to the caller's set do not reach
        // this snapshot.
        this.membership = new HashSet<>();
        this.membership.addAll(elements);
    }

    /**
     * Orders by creation time.
     */
    @Override
    public int compareTo(MembershipSnapshot o) {
        return Long.compare(this.timestamp, o.timestamp);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int size() {
        return size;
    }
}
