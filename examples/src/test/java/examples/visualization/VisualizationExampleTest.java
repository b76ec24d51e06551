package examples.visualization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import examples.overlay.ExampleProcess;
import graphservice.GraphService;

/**
 * VisualizationProtocol over HyParView, each node in its own JVM on 127.0.0.x
 * (port 17500), posting to the graph service stand-in (port 17590).
 */
class VisualizationExampleTest {

    private final List<ExampleProcess> nodes = new ArrayList<>();
    /**
     * The field stays null if the test fails before creating the service, hence the check in stop.
     */
    private GraphService service;

    @AfterEach
    void stop() throws Exception {
        for (ExampleProcess n : nodes)
            n.close();
        if (service != null)
            service.stop();
    }

    @Test
    @Timeout(60)
    void neighbourChangesBecomeEdgesOfTheSavedGraph(@TempDir Path dir) throws Exception {
        service = new GraphService(new InetSocketAddress("127.0.0.1", 17590), dir);
        service.start();
        // The id given here is the one the saved graph is read back under, test.dot.
        String[] vis = { "Visualization.address=127.0.0.1", "Visualization.port=17590", "Visualization.id=test" };
        for (int i = 1; i <= 3; i++) {
            List<String> args = new ArrayList<>(List.of("address=127.0.0." + i, "port=17500"));
            if (i > 1)
                args.add("HyParView.Contact=127.0.0.1:17500");
            args.addAll(List.of(vis));
            ExampleProcess.start(nodes, VisualizationExample.class, args.toArray(new String[0]));
        }
        Path saved = dir.resolve("test.dot");
        List<String> edges = new ArrayList<>();
        for (int a = 1; a <= 3; a++)
            for (int b = 1; b <= 3; b++)
                if (a != b)
                    edges.add("\"127.0.0." + a + "\" -> \"127.0.0." + b + "\";");
        awaitGraph(saved, g -> edges.stream().allMatch(g::contains), "all six edges");

        nodes.get(2).close();
        // Requiring the 1 -> 2 edge stops an empty or missing file from passing as "edges
        // removed".
        awaitGraph(saved, g -> !g.contains("\"127.0.0.1\" -> \"127.0.0.3\"") && !g.contains("\"127.0.0.2\" -> \"127.0.0.3\"")
                && g.contains(edges.get(0)), "the edges to the node that left removed");
    }

    /**
     * Rereads the file every 100 ms for up to 15 s, treating a missing file as empty text; on
     * timeout it fails with the last content read.
     */
    private static void awaitGraph(Path file, java.util.function.Predicate<String> ok, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        String g = "";
        while (System.currentTimeMillis() < end) {
            g = Files.exists(file) ? Files.readString(file) : "";
            if (ok.test(g))
                return;
            Thread.sleep(100);
        }
        assertTrue(false, what + " not in the saved graph:\n" + g);
    }
}
