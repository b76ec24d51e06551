package pt.unl.fct.di.novasys.babel.protocols.hyparview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pt.unl.fct.di.novasys.babel.protocols.testnode.NodeProcess;

class HyParViewTest {

    private static final int PORT = 14200;
    private final List<NodeProcess> nodes = new ArrayList<>();

    private NodeProcess start(String address, String... settings) throws Exception {
        List<String> s = new ArrayList<>(List.of("HyParView.ActiveView=2", "HyParView.ShufflePeriod=300"));
        s.addAll(List.of(settings));
        NodeProcess n = new NodeProcess(address, PORT, s.toArray(new String[0]));
        nodes.add(n);
        return n;
    }

    @AfterEach
    void stop() throws Exception {
        for (NodeProcess n : nodes)
            n.close();
    }

    /**
     * Nodes joining through a contact get active neighbours; when a neighbour crashes, the
     * survivors take a replacement from their passive views (with 4 nodes and active views of 2,
     * the 3 survivors end up as a triangle).
     */
    @Test
    @Timeout(60)
    void joinersGetNeighboursAndCrashedNeighbourIsReplaced() throws Exception {
        NodeProcess seed = start("127.0.0.1");
        seed.awaitOrFail(n -> n.lines().stream().anyMatch(l -> l.startsWith("STARTED")), 10000, "start");
        String contact = "HyParView.Contact=127.0.0.1:" + PORT;
        NodeProcess b = start("127.0.0.2", contact);
        NodeProcess c = start("127.0.0.3", contact);
        NodeProcess d = start("127.0.0.4", contact);

        for (NodeProcess n : nodes)
            n.awaitOrFail(x -> !x.neighbours().isEmpty(), 15000, "an active neighbour");
        // Let the shuffles fill the passive views.
        Thread.sleep(2000);

        String victim = "127.0.0.4:" + PORT;
        d.crash();
        List<NodeProcess> survivors = List.of(seed, b, c);
        for (NodeProcess n : survivors) {
            n.awaitOrFail(x -> !x.neighbours().contains(victim) && x.neighbours().size() == 2, 15000,
                    "two neighbours without the crashed node");
            assertFalse(n.neighbours().contains(victim));
        }
        // Someone had the crashed node as a neighbour, lost it and replaced it.
        assertTrue(survivors.stream().anyMatch(n -> n.lines().contains("DOWN " + victim)));
    }
}
