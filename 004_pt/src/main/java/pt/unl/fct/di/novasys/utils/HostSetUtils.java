/*
 * Picks random hosts from a set, either as a shuffled subset of bounded size that leaves out one
 * host or as a single host; null or empty input gives an empty set or null.
 */
package pt.unl.fct.di.novasys.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import pt.unl.fct.di.novasys.network.data.Host;

public final class HostSetUtils {
    private static final Random random = new Random();

    private HostSetUtils() {

    }

    public static Set<Host> getRandomSubset(Set<Host> set, int size, Host except) {
        if (set == null || set.isEmpty() || size <= 0)
            return Collections.emptySet();

        var list = new ArrayList<>(set);
        // If except is not in the list, nothing is removed.
        list.remove(except);
        Collections.shuffle(list);

        // Returns at most size hosts; e.g. 5 hosts with except among them and size 10 give the
        // other 4.
        return new HashSet<>(list.subList(0, Math.min(size, list.size())));
    }

    public static Host getRandom(Set<Host> set) {
        if (set == null || set.isEmpty())
            return null;

        var list = new ArrayList<>(set);
        return list.get(random.nextInt(list.size()));
    }
}
