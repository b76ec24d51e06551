/*
 * Starts three VehicleDisseminationNode JVMs on loopback, the second and third contacting the
 * first, each logging to a file in the temporary folder. The test waits for every node to exit on
 * its own with code 0. It then searches each log for a received-data line from both of the other
 * ports and for a deserialized Position line.
 */
package examples.vehicledissemination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Three vehicle nodes, each in its own JVM (the runtime holds one protocol per id per process),
 * on loopback ports 24100-24102.
 */
class VehicleDisseminationNodeTest {

    /**
     * The first port is the contact the other two join through.
     */
    private static final int[] PORTS = {24100, 24101, 24102};

    @TempDir
    Path dir;

    @Test
    void nodesDeliverEachOthersVehicleStates() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<Process> nodes = new ArrayList<>();
        try {
            for (int port : PORTS) {
                List<String> cmd = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
                        VehicleDisseminationNode.class.getName(), "port=" + port, "prepare_time=2", "run_time=3",
                        "cooldown_time=2", "dissemination_interval=500"));
                if (port != PORTS[0]) {
                    cmd.add("contact=127.0.0.1:" + PORTS[0]);
                }
                // Output goes to a file rather than a pipe, so no reader thread is needed and the
                // full log can be read after the process exits.
                nodes.add(new ProcessBuilder(cmd).redirectErrorStream(true)
                        .redirectOutput(dir.resolve(port + ".log").toFile()).start());
            }
            for (Process node : nodes) {
                // DisseminationApp ends its JVM after run_time + cooldown_time
                assertTrue(node.waitFor(40, TimeUnit.SECONDS));
                assertEquals(0, node.exitValue());
            }
        } finally {
            // If an assertion fails, any node still running is killed here.
            nodes.forEach(Process::destroyForcibly);
        }

        for (int port : PORTS) {
            String log = Files.readString(dir.resolve(port + ".log"));
            for (int other : PORTS) {
                if (other != port) {
                    assertTrue(Pattern.compile("Received data: msgId=\\S+ \\(\\d+ bytes\\) from 127\\.0\\.0\\.1:" + other)
                            .matcher(log).find(), port + " got nothing from " + other + ":\n" + log);
                }
            }
            // the received state was deserialized
            assertTrue(log.contains("| Position:"), log);
        }
    }
}
