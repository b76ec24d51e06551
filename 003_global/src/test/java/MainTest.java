/*
 * Starts three nodes as separate processes on loopback addresses and checks membership, size
 * estimation, data dissemination, metrics and failure detection only through their logged output
 * and files. Node launches one JVM, copies its output into a thread-safe list on a daemon thread,
 * and offers polling waits and signals. startNodes builds the full group of three. The tests then
 * run in @Order sequence on that shared group, and the last one kills node3, so it must stay last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Three 003 nodes (Main, each in its own JVM and folder with the module's tardis.conf and
 * log4j2.xml) on 127.0.0.1-3; the joiners come in through GlobalMembership.Contact. The node
 * settings are the shipped ones with shorter periods given as key=value arguments.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    private static final int PORT = 14100;
    /**
     * Each node uses the same ports on its own address, with RandomTour's channel 10 above the
     * Babel port; the short periods keep each wait within seconds.
     */
    private static final String[] SHORT_PERIODS = {"babel.port=" + PORT, "RandomTour.Channel.Port=" + (PORT + 10),
            "RandomTour.EstimationTimeout=300", "RandomTour.NumberOfRuns=2", "app.period=300", "Monitor.period=1000",
            "GlobalMembership.Period=1000"};

    @TempDir
    static Path dir;

    private final List<Node> nodes = new ArrayList<>();
    /**
     * Set when startNodes begins; the metrics test measures its 45 s budget from this moment, not
     * from its own start.
     */
    private long started;

    static class Node {
        final Process process;
        final Path folder;
        final List<String> lines = new CopyOnWriteArrayList<>();

        Node(Path folder, String address, String... extra) throws IOException {
            this.folder = folder;
            Files.createDirectories(folder);
            // These copies require tardis.conf and log4j2.xml in the working directory; Files.copy
            // throws otherwise and the node is not started.
            Files.copy(Path.of("tardis.conf"), folder.resolve("tardis.conf"));
            Files.copy(Path.of("log4j2.xml"), folder.resolve("log4j2.xml"));
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "Main",
                    "babel.address=" + address, "RandomTour.Channel.Address=" + address));
            cmd.addAll(List.of(SHORT_PERIODS));
            cmd.addAll(List.of(extra));
            process = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String l;
                    while ((l = r.readLine()) != null)
                        lines.add(l);
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        long count(String text) {
            return lines.stream().filter(l -> l.contains(text)).count();
        }

        void await(Predicate<Node> condition, long timeoutMs, String what) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (!condition.test(this)) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError(folder.getFileName() + ": " + what + " not seen; output:\n" + String.join("\n", lines));
                Thread.sleep(50);
            }
        }

        void signal(String sig) throws Exception {
            // Sends the signal through the kill command and waits only for kill itself to finish,
            // not for the node to react.
            new ProcessBuilder("kill", "-" + sig, String.valueOf(process.pid())).start().waitFor();
        }
    }

    @BeforeAll
    void startNodes() throws Exception {
        started = System.currentTimeMillis();
        Node seed = new Node(dir.resolve("node1"), "127.0.0.1");
        nodes.add(seed);
        // node2 starts only once the seed runs, and node3 only once the seed has seen node2 come
        // up.
        seed.await(n -> n.count("System is running.") > 0, 15000, "start");
        String contact = "GlobalMembership.Contact=127.0.0.1:" + PORT;
        nodes.add(new Node(dir.resolve("node2"), "127.0.0.2", contact));
        seed.await(n -> n.count("Neighbor up: 127.0.0.2:" + PORT) > 0, 15000, "node2 up");
        nodes.add(new Node(dir.resolve("node3"), "127.0.0.3", contact));
        // Every node sees the two others.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (i != j) {
                    // peer is declared in each iteration so the lambda captures an effectively
                    // final value; the six checks cover every ordered pair of distinct nodes.
                    String peer = "Neighbor up: 127.0.0." + (j + 1) + ":" + PORT;
                    nodes.get(i).await(n -> n.count(peer) > 0, 15000, peer);
                }
    }

    @AfterAll
    void stopNodes() throws Exception {
        // waitFor has no timeout here and relies on the forced kill to end each process.
        for (Node n : nodes)
            n.process.destroyForcibly().waitFor();
    }

    /** RandomTour's overlay size estimate is logged by the AdaptiveReconfigurationMonitor. */
    @Test
    @Order(1)
    @Timeout(30)
    void overlaySizeEstimateIsLogged() throws Exception {
        for (Node n : nodes)
            n.await(x -> x.count("AdaptiveReconfigurationMonitor") > 0 && x.count("estimates the overlay size to be around") > 0,
                    15000, "an overlay size estimate");
    }

    /**
     * SIGUSR1 turns the node's transmission on, every node
     * logs each data item once; a second SIGUSR1 turns it off and no more data arrives.
     */
    @Test
    @Order(2)
    @Timeout(30)
    void dataDisseminationTogglesBySignal() throws Exception {
        Node sender = nodes.get(0);
        sender.signal("USR1");
        // Exactly one start line is required, so a repeated toggle would fail this wait.
        sender.await(n -> n.count("Starting to generate data.") == 1, 5000, "transmission on");
        // The trailing space keeps "#3" from also matching items such as #30 or #31.
        String item = "Received data 127.0.0.1:" + (PORT + 1) + " #3 ";
        for (Node n : nodes)
            n.await(x -> x.count(item) >= 1, 10000, "data item 3");

        sender.signal("USR1");
        sender.await(n -> n.count("Disabled data transmission") == 1, 5000, "transmission off");
        // After 500 ms for items already in flight, node3's count must stay the same over the next
        // 1.5 s, about five app periods of 300 ms.
        Thread.sleep(500);
        long received = nodes.get(2).count("Received data");
        Thread.sleep(1500);
        assertEquals(received, nodes.get(2).count("Received data"), "data still arriving after the second signal");
        // Each node must have logged item 3 exactly once, so duplicated delivery fails the test.
        for (Node n : nodes)
            assertEquals(1, n.count(item), "item delivered more than once");
    }

    /** The TimedLogExporter (every 30 s) writes GlobalMembership's counter under LOG_PATH (./). */
    @Test
    @Order(3)
    @Timeout(60)
    void metricsAreWrittenUnderLogPath() throws Exception {
        Path log = nodes.get(0).folder.resolve("LogExporter.log");
        // Polls every 200 ms until the file holds the counter; with a 30 s export period, the 45 s
        // budget leaves room for one export after startup.
        while (!(Files.exists(log) && Files.readString(log).contains("GlobalMembership SentMessages"))) {
            assertTrue(System.currentTimeMillis() - started < 45000, "no metrics in " + log);
            Thread.sleep(200);
        }
    }

    /** Full membership was checked on start; a stopped node is reported down by the others. */
    @Test
    @Order(4)
    @Timeout(30)
    void stoppedNodeIsReportedDown() throws Exception {
        // destroy asks for normal termination, unlike the forced kill in stopNodes; only the two
        // survivors are checked.
        nodes.get(2).process.destroy();
        nodes.get(2).process.waitFor();
        for (Node n : nodes.subList(0, 2))
            n.await(x -> x.count("Neighbor down: 127.0.0.3:" + PORT) > 0, 10000, "node3 down");
    }
}
