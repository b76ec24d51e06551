/*
 * Runs three Main nodes as separate JVMs in a scratch folder. It then checks, from their logs and
 * metrics CSV files, that neighbour links form only between satellites in sight, while messages
 * still reach every node. The test clears target/node-run and copies the settings there with the
 * ports rewritten, plus the geophysical data. It launches the nodes so that each contacts the
 * previous one, waits for all of them to exit, and then reads what they wrote.
 */
package pt.unl.fct.di.novasys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Three satellite nodes (Main) on loopback, with the shipped settings on ports 25101-25103
 * (satellites at longitudes 0, 60 and 120: 1-2 and 2-3 in sight, 1-3 behind the Earth).
 */
class SatelliteNodesTest {

    private static final Path RUN = Path.of("target", "node-run");
    /**
     * Index i is node i+1, and its log is node(i+1).log.
     */
    private static final int[] PORTS = {25101, 25102, 25103};

    /** Copies a settings file into the run folder, with the shipped ports 12345.. replaced. */
    private static void copySettings(String name) throws IOException {
        String text = Files.readString(Path.of(name));
        // All five shipped ports 12345..12349 become 25101..25105, although only three nodes run.
        // This is a plain text replace, so any occurrence of those digit strings in a file
        // changes.
        for (int i = 0; i < 5; i++)
            text = text.replace(String.valueOf(12345 + i), String.valueOf(25101 + i));
        Files.writeString(RUN.resolve(name), text);
    }

    @Test
    void nodesExchangeStatesOnlyAlongVisibleLinks() throws Exception {
        if (Files.exists(RUN))
            try (Stream<Path> files = Files.walk(RUN)) {
                // Sorting paths in reverse places children before their parent folder, so files
                // are deleted before the folders that contain them.
                files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        Files.createDirectories(RUN.resolve("geophysical-data"));
        for (String name : List.of("config.properties", "config-orbit.properties", "config-links.json", "log4j2.xml"))
            copySettings(name);
        // Each entry of geophysical-data is copied to the same relative path under RUN,
        // overwriting any existing copy.
        try (Stream<Path> data = Files.list(Path.of("geophysical-data"))) {
            for (Path p : data.toList())
                Files.copy(p, RUN.resolve(p), StandardCopyOption.REPLACE_EXISTING);
        }

        // The child JVMs use the same java executable and classpath as the test, so they run the
        // code under test.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<Process> nodes = new ArrayList<>();
        try {
            for (int i = 0; i < PORTS.length; i++) {
                // Settings are passed as key=value arguments with short prepare, run and cooldown
                // times, so the nodes finish by themselves well within the 60 s wait.
                List<String> cmd = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
                        Main.class.getName(), "port=" + PORTS[i], "prepare_time=3", "run_time=5", "cooldown_time=2",
                        "dissemination_interval=1000", "sample_period=1000"));
                // Node 1 has no contact, node 2 joins through 25101 and node 3 through 25102,
                // forming a chain.
                if (i > 0)
                    cmd.add("contact=127.0.0.1:" + PORTS[i - 1]);
                // Each node runs in RUN, where the copied settings are, with stderr merged into
                // its node log.
                nodes.add(new ProcessBuilder(cmd).directory(RUN.toFile())
                        .redirectErrorStream(true).redirectOutput(RUN.resolve("node" + (i + 1) + ".log").toFile())
                        .start());
            }
            for (Process p : nodes) {
                // A node that is still running after 60 s, or one that exits with a non-zero code,
                // fails the test.
                assertTrue(p.waitFor(60, TimeUnit.SECONDS), "node did not exit after run and cooldown");
                assertEquals(0, p.exitValue());
            }
        } finally {
            // Runs on success and on failure, so no child JVM outlives the test. Processes that
            // have already exited are unaffected.
            nodes.forEach(Process::destroyForcibly);
        }

        String log1 = Files.readString(RUN.resolve("node1.log"));
        String log3 = Files.readString(RUN.resolve("node3.log"));
        // Satellites 1 and 2 are in sight of each other, while 1 and 3 are behind the Earth, so
        // neither node 1 nor node 3 may report the other as a neighbour.
        assertTrue(log1.contains("Neighbor up: 127.0.0.1:25102"), log1);
        assertFalse(log1.contains("Neighbor up: 127.0.0.1:25103"), log1);
        assertFalse(log3.contains("Neighbor up: 127.0.0.1:25101"), log3);

        for (int port : PORTS) {
            List<String> metrics = Files.readAllLines(RUN.resolve("metrics").resolve("metrics_127.0.0.1_" + port + ".csv"));
            assertEquals("localhost,direction,msgId,origin,timestamp", metrics.get(0));
            assertTrue(metrics.stream().anyMatch(l -> l.contains(",SENT,")), "node " + port + " sent nothing");
            // Every node hears the others: 1 and 3 through 2
            for (int other : PORTS)
                if (other != port)
                    assertTrue(metrics.stream().anyMatch(l -> l.contains(",RECEIVED,") && l.contains("127.0.0.1:" + other + ",")),
                            "node " + port + " got nothing from " + other);
        }
    }
}
