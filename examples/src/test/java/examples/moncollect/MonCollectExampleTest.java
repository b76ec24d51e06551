package examples.moncollect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import examples.overlay.ExampleProcess;

/**
 * MON-Collect over HyParView, each node in its own JVM on 127.0.0.x (ports
 * 17400-17401). The root asks for a collection every 1.5 s; phases time out after 2 s.
 */
class MonCollectExampleTest {

    private static final String ALL = "COLLECTED 127.0.0.1;127.0.0.2;127.0.0.3;127.0.0.4";

    private final List<ExampleProcess> nodes = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (ExampleProcess n : nodes)
            n.close();
    }

    /**
     * Every node's data reaches the root, in every collection once all four have joined. Once the
     * last node is killed, its branch is pruned and collections hold the other three.
     */
    @Test
    @Timeout(60)
    void rootCollectsEveryNodesDataAndALeavingNodeIsPruned() throws Exception {
        ExampleProcess root = ExampleProcess.start(nodes, MonCollectExample.class, "address=127.0.0.1", "port=17400",
                "Overlord=true", "monitor=1500", "MON-Collect.timeout=2000");
        for (int i = 2; i <= 4; i++)
            ExampleProcess.start(nodes, MonCollectExample.class, "address=127.0.0." + i, "port=17400",
                    "HyParView.Contact=127.0.0.1:17400", "MON-Collect.timeout=2000");

        root.awaitLine(ALL::equals, 15000, "a collection of all four nodes");
        Thread.sleep(3000);
        List<String> collected = root.lines("COLLECTED ");
        List<String> afterFirstFull = collected.subList(collected.indexOf(ALL), collected.size());
        assertEquals(afterFirstFull.size(), afterFirstFull.stream().filter(ALL::equals).count(), "collections: " + collected);

        int before = collected.size();
        nodes.get(3).close();
        root.awaitLine(l -> root.lines("COLLECTED ").size() > before + 1
                && root.lines("COLLECTED ").getLast().equals("COLLECTED 127.0.0.1;127.0.0.2;127.0.0.3"), 15000,
                "a collection without the node that left");
    }
}
