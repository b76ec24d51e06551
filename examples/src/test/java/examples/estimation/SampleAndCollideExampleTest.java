package examples.estimation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import examples.overlay.ExampleProcess;

/**
 * Sample&Collide over HyParView, each node in its own JVM on 127.0.0.x (ports 17200-17201), with a
 * walk every 200 ms and one collision per estimate so the runs are short; the mean of 12 estimates
 * keeps the high-variance single-collision estimator within bounds. An active view of two leaves
 * some nodes without a link to each other, so samples reply over connections opened for the reply.
 */
class SampleAndCollideExampleTest {

    private final List<ExampleProcess> nodes = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (ExampleProcess n : nodes)
            n.close();
    }

    @Test
    @Timeout(60)
    void estimateIsOfTheOrderOfTheOverlaySize() throws Exception {
        int n = 6;
        String[] sc = { "SampleAndCollide.TargetCollisions=1", "SampleAndCollide.EstimationTimeout=200",
                "SampleAndCollide.NumberOfRuns=12", "HyParView.ActiveView=2" };
        for (int i = 1; i <= n; i++) {
            List<String> args = new ArrayList<>(List.of("address=127.0.0." + i, "port=17200"));
            if (i > 1)
                args.add("HyParView.Contact=127.0.0.1:17200");
            args.addAll(List.of(sc));
            ExampleProcess.start(nodes, SampleAndCollideExample.class, args.toArray(new String[0]));
        }
        long end = System.currentTimeMillis() + 22000;
        for (ExampleProcess node : nodes) {
            long left = end - System.currentTimeMillis();
            long size = Long.parseLong(node.awaitLine(l -> l.startsWith("SIZE "), left, "SIZE").substring(5));
            assertTrue(size * 3 >= n && size <= 3 * n, "estimate " + size + " for " + n + " nodes");
        }
    }
}
