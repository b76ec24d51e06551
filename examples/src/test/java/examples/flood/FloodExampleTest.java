package examples.flood;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import examples.overlay.ExampleProcess;

/**
 * Flood broadcast over HyParView, each node in its own JVM on 127.0.0.x (ports
 * 17300-17301).
 */
class FloodExampleTest {

    private final List<ExampleProcess> nodes = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (ExampleProcess n : nodes)
            n.close();
    }

    /** The overlay's links, from the neighbours each node reports. */
    private Set<Set<String>> links() {
        Set<Set<String>> links = new HashSet<>();
        for (int i = 0; i < nodes.size(); i++)
            for (String up : nodes.get(i).lines("UP "))
                links.add(Set.of("127.0.0." + (i + 1), up.substring(3, up.indexOf(':'))));
        return links;
    }

    /**
     * The broadcast must reach every node once although the overlay has a cycle. Delivered ids are
     * forgotten after 300 ms, so a copy still going round the cycle after that would be delivered a
     * second time.
     */
    @Test
    @Timeout(60)
    void broadcastIsDeliveredOnceOnEveryNodeOfACyclicOverlay() throws Exception {
        int n = 4;
        for (int i = 1; i <= n; i++) {
            List<String> args = new ArrayList<>(List.of("address=127.0.0." + i, "port=17300", "FloodBroadcast.DeliveredTimeout=300"));
            if (i > 1)
                args.add("HyParView.Contact=127.0.0.1:17300");
            if (i == n)
                args.addAll(List.of("broadcast=hello", "delay=4000"));
            ExampleProcess.start(nodes, FloodExample.class, args.toArray(new String[0]));
        }
        // Four nodes joined by four or more links hold a cycle.
        ExampleProcess last = nodes.get(n - 1);
        last.awaitLine(l -> links().size() >= n, 4000, "a cycle (links: " + links() + ")");
        for (ExampleProcess node : nodes)
            node.awaitLine(l -> l.startsWith("DELIVER "), 10000, "DELIVER");
        Thread.sleep(2000);
        for (ExampleProcess node : nodes)
            assertEquals(List.of("DELIVER 127.0.0.4:17301 hello"), node.lines("DELIVER "));
    }
}
