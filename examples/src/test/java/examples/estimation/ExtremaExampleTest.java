package examples.estimation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import examples.overlay.ExampleProcess;

/**
 * Extrema propagation over HyParView, each node in its own JVM on 127.0.0.x
 * (ports 17100-17101). The protocol starts its rounds 60 s after init, so this test takes about
 * 65 s.
 */
class ExtremaExampleTest {

    private final List<ExampleProcess> nodes = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (ExampleProcess n : nodes)
            n.close();
    }

    @Test
    @Timeout(120)
    void nodesConvergeToAnEstimateCloseToTheOverlaySize() throws Exception {
        int n = 4;
        ExampleProcess.start(nodes, ExtremaExample.class, "address=127.0.0.1", "port=17100");
        for (int i = 2; i <= n; i++)
            ExampleProcess.start(nodes, ExtremaExample.class, "address=127.0.0." + i, "port=17100",
                    "HyParView.Contact=127.0.0.1:17100");
        for (ExampleProcess node : nodes) {
            long size = Long.parseLong(node.awaitLine(l -> l.startsWith("SIZE "), 90000, "SIZE").substring(5));
            // 98 minimums give a standard error of about N/10.
            assertTrue(Math.abs(size - n) <= 1, "estimate " + size + " for " + n + " nodes");
        }
    }
}
