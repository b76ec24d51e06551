/*
 * Launches real nodes and probes as separate processes inside a throwaway network namespace and
 * checks them only through their logged output. Node wraps one process: a daemon thread copies its
 * output into a thread-safe list, and count and await poll that list. startNodes builds the
 * namespace and starts a, then b, which joins through a. The tests then run in @Order sequence on
 * that shared state (1, 2, 3, and the high-port test last), so later tests see lines left by
 * earlier ones.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Two 001 IoT nodes (Main, each in its own JVM and folder with the module's tardis.conf and
 * log4j2.xml) on 127.0.0.1 and 127.0.0.2, inside a network namespace with a veth pair that the test
 * creates, so the micro discovery's multicast stays in it. The devices are pi4j's mock providers. A
 * probe (IoTProbe) in the same namespace plays the phone. Skipped when no namespace can be made.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class MainTest {

    /**
     * The pid suffix gives each test JVM its own namespace name, so concurrent runs do not
     * collide.
     */
    private static final String NS = "iot5-" + ProcessHandle.current().pid();
    private static final String GROUP = "239.255.255.250";
    /**
     * Both nodes share the Babel port on different loopback addresses; each gets its own gateway
     * port, and all discovery datagrams go to MCAST.
     */
    private static final int PORT = 15000, GATEWAY_A = 15010, GATEWAY_B = 15011, MCAST = 15020;

    @TempDir
    static Path dir;

    private final List<Node> nodes = new ArrayList<>();
    private Node a, b;

    static class Node {
        final Process process;
        /**
         * The reader thread writes this list while the test thread scans it, hence the
         * copy-on-write list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        Node(Path folder, List<String> command) throws IOException {
            Files.createDirectories(folder);
            // The configuration files are copied only when the working directory has them;
            // otherwise the node starts without them in its folder.
            if (Files.exists(Path.of("tardis.conf"))) {
                Files.copy(Path.of("tardis.conf"), folder.resolve("tardis.conf"));
                Files.copy(Path.of("log4j2.xml"), folder.resolve("log4j2.xml"));
            }
            List<String> cmd = new ArrayList<>(List.of("ip", "netns", "exec", NS,
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
            cmd.addAll(command);
            // Merging stderr into stdout lets one reader capture both, and draining the stream
            // keeps the child from blocking on a full pipe.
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

        /**
         * Polls every 50 ms; on timeout the AssertionError carries the whole captured output.
         */
        void await(Predicate<Node> condition, long timeoutMs, String what) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (!condition.test(this)) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("Timed out waiting for " + what + "; output:\n" + String.join("\n", lines));
                Thread.sleep(50);
            }
        }

        void await(String text) throws InterruptedException {
            await(n -> n.count(text) > 0, 15000, "'" + text + "'");
        }

        String uuid() {
            // Returns the first node UUID the process logged, or null until such a line appears,
            // which is why the tests call it inside await conditions.
            Pattern p = Pattern.compile("announcemente for node ([0-9a-f-]{36})");
            for (String l : lines) {
                Matcher m = p.matcher(l);
                if (m.find())
                    return m.group(1);
            }
            return null;
        }
    }

    private static int run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to end of stream before waiting, so the 10 s wait starts only after the
        // command closes its output; -1 means it had not exited by then.
        p.getInputStream().readAllBytes();
        return p.waitFor(10, TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    private Node node(String name, String... args) throws IOException {
        // The announce period of 300 matches the period field the tests expect in the probe's
        // ANNOUNCE lines; the shorter app and anti-entropy periods keep the waits brief.
        List<String> cmd = new ArrayList<>(List.of("Main", "babel.port=" + PORT,
                "Babel.Micro.Discovery.MulticastPort=" + MCAST, "Babel.Micro.Discovery.Announce.Period=300",
                "app.period=300", "AntiEntropy.Period=1000"));
        cmd.addAll(List.of(args));
        Node n = new Node(dir.resolve(name), cmd);
        nodes.add(n);
        return n;
    }

    private Node probe(String mode, int gateway, String... commands) throws IOException {
        // The probe joins the group on v0, the veth end that carries the namespace's multicast
        // route.
        List<String> cmd = new ArrayList<>(List.of("IoTProbe", mode, GROUP, "" + MCAST, "v0", "" + gateway));
        cmd.addAll(List.of(commands));
        Node n = new Node(dir.resolve("probe-" + System.nanoTime()), cmd);
        nodes.add(n);
        return n;
    }

    @BeforeAll
    void startNodes() throws Exception {
        boolean netns;
        try {
            netns = run("ip", "netns", "add", NS) == 0;
        } catch (IOException noIp) {
            netns = false;
        }
        // If ip is missing or a namespace cannot be added, every test is skipped instead of
        // failing.
        assumeTrue(netns, "network namespaces cannot be created here");
        assertEquals(0, run("ip", "-n", NS, "link", "set", "lo", "up"));
        assertEquals(0, run("ip", "-n", NS, "link", "add", "v0", "type", "veth", "peer", "name", "v1"));
        assertEquals(0, run("ip", "-n", NS, "addr", "add", "10.77.0.1/24", "dev", "v0"));
        assertEquals(0, run("ip", "-n", NS, "link", "set", "v0", "up"));
        assertEquals(0, run("ip", "-n", NS, "link", "set", "v1", "up"));
        assertEquals(0, run("ip", "-n", NS, "route", "add", "224.0.0.0/4", "dev", "v0"));

        a = node("a", "babel.address=127.0.0.1", "Babel.Micro.Discovery.UnicastPort=" + GATEWAY_A);
        a.await("System is running.");
        b = node("b", "babel.address=127.0.0.2", "HyParView.Contact=127.0.0.1:" + PORT,
                "Babel.Micro.Discovery.UnicastPort=" + GATEWAY_B);
        b.await("System is running.");
        a.await("Neighbor up: 127.0.0.2:" + PORT);
        for (Node n : List.of(a, b)) {
            // Both nodes must have exported all three mock devices, types 1 to 3, before any test
            // runs.
            n.await("Exporting local device GROVE_CHAINABLE_RGB(Led)@4003 as device type 1");
            n.await("Exporting local device GROVE_LED_MATRIX(Matrix)@4000 as device type 2");
            n.await("Exporting local device GROVE_LCD(LCD)@4000 as device type 3");
        }
    }

    @AfterAll
    void stop() throws Exception {
        for (Node n : nodes)
            n.process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        run("ip", "netns", "del", NS);
    }

    @Test
    @Order(1)
    void announcementsAreMulticastInTheNamespace() throws Exception {
        // Waiting for both UUIDs first lets the expected ANNOUNCE line be built from b's logged
        // id.
        a.await(n -> n.uuid() != null, 10000, "an announcement by a");
        b.await(n -> n.uuid() != null, 10000, "an announcement by b");
        Node probe = probe("listen", GATEWAY_B);
        probe.await(n -> n.count("ANNOUNCE " + b.uuid() + " 10.77.0.1 " + GATEWAY_B + " 300") > 0, 10000, "b's announcement");
        probe.process.waitFor(5, TimeUnit.SECONDS);
    }

    @Test
    @Order(4)
    void aGatewayPortAbove32767StartsAndIsAnnounced() throws Exception {
        // Port 40010 is above the signed short range, so this checks the probe's unsigned decoding
        // of the announced port.
        Node c = node("c", "babel.address=127.0.0.3", "Babel.Micro.Discovery.UnicastPort=40010");
        c.await("System is running.");
        Node probe = probe("listen", 40010);
        probe.await(n -> c.uuid() != null && n.count("ANNOUNCE " + c.uuid() + " 10.77.0.1 40010 300") > 0, 10000, "c's announcement");
        probe.process.waitFor(5, TimeUnit.SECONDS);
    }

    @Test
    @Order(2)
    void probeCommandsReachTheLocalDeviceAndWithTheFlagEveryNode() throws Exception {
        // Each command is device,action,param,bcast; "2,5" has only two fields and should produce
        // the incomplete-payload log on a, and commands whose last field is 1 are expected on b
        // too.
        Node probe = probe("control", GATEWAY_A, "2,4,10,0", "3,8,1,1", "2,5", "1,1,1,0", "2,7,3,0", "1,1,10,0", "1,2,4,0",
                "3,8,3,0", "3,8,124,1");
        // [1, 2, 3] is a's device list: the three type ids exported at startup.
        probe.await(n -> n.count("UPDATE " + a.uuid() + " [1, 2, 3]") > 0, 15000, "a's device list");
        a.await("Matrix Matrix shows emoji HEART");
        a.await("LCD LCD shows: Hello");
        b.await("LCD LCD shows: Hello");
        a.await("Received a MSG_CMD with an incomplete payload");
        // colours by name: RED on the LED, BLUE over the matrix, then BLACK on the LED before it blinks white
        a.await("LED Led[0] set to rgb(255,0,0)");
        a.await("Matrix Matrix filled with rgb(0,0,255)");
        a.await("LED Led[0] set to rgb(0,0,0)");
        assertEquals(0, a.count("LED Led[0] set to rgb(255,255,255)"), "BLACK showed as white");
        // blinking: lit at once, then off and on again every second
        a.await("LED Led[0] set to rgb(255,255,255)");
        a.await(n -> n.count("LED Led[0] set to rgb(0,0,0)") > 0 && n.count("LED Led[0] set to rgb(255,255,255)") > 1,
                5000, "the LED off and lit again");
        // the 'no' text, and a broadcast whose parameter equals the argument marker but has no argument
        a.await("LCD LCD shows: No!");
        b.await("action: 8 param: 124");
        // Up to 10 s more lets the probe finish its loop (3 s after MSG_INIT, then 1 s per
        // command) before b is checked for the emoji.
        probe.process.waitFor(10, TimeUnit.SECONDS);
        assertEquals(0, b.count("shows emoji"), "the unflagged command ran only on the probe's node");
    }

    @Test
    @Order(3)
    void sigusr1TogglesTheDataBetweenTheNodes() throws Exception {
        // The first SIGUSR1 starts a's data generation; b must receive item #2 from a's address on
        // port PORT + 1.
        assertEquals(0, run("kill", "-USR1", "" + a.process.pid()));
        a.await("Starting to generate data.");
        b.await("Received data 127.0.0.1:" + (PORT + 1) + " #2");
        assertEquals(0, run("kill", "-USR1", "" + a.process.pid()));
        a.await("Shuting down in 60 seconds.");
        // After the second signal, about three sends would fall in the next second at app.period
        // 300 ms, so an unchanged count shows that transmission stopped.
        long sent = a.count("Sent data");
        Thread.sleep(1000);
        assertEquals(sent, a.count("Sent data"), "transmission stopped");
    }
}
